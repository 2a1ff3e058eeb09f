/*
 * Feeds a list view with the publications of one channel entity and reads every row straight from
 * channel.pubs. appendToList grows that list in place and notifies the view. getView reuses rows
 * through a ViewHolder kept in the row's tag and fills in the title, shown author name, time,
 * comment count and an optional thumbnail.
 */
package com.melvalor.msg.listadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvalor.msg.R;
import com.melvalor.msg.entity.ChannelEntity;
import com.melvalor.msg.entity.PublicationEntity;
import com.melvalor.msg.util.Utility;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * ChannelListAdapter<br>
 */
public class ChannelListAdapter extends BaseAdapter
{
    ////////////////////////////////////////////////////////////////Class ViewHolder Begin///////////////////////////
    static class ViewHolder
    {
        /**
         * Child views are looked up once when a row is inflated and are then taken back from the
         * row's tag.
         */
        public TextView   title;
        public TextView   master;
        public TextView   time;
        public TextView   comment;
        public ImageView  img;
    }
    ////////////////////////////////////////////////////////////////Class ViewHolder End/////////////////////////////
    private ChannelEntity  channel;
    private Context        context;

    /**
     * The adapter keeps the entity itself. appendToList adds to channel.pubs, so the caller's entity
     * sees the new rows.
     */
    public ChannelListAdapter(Context context, ChannelEntity channel)
    {
        this.channel      = channel;
        this.context      = context;
    }

    /**
     * A null list is ignored. Otherwise the rows go at the end of channel.pubs, and
     * notifyDataSetChanged makes the list redraw with the new count.
     */
    public void appendToList(List<PublicationEntity> list)
    {
        if (list != null)
        {
            channel.pubs.addAll(list);
            notifyDataSetChanged();
        }
    }
    /**
     * getCount
     * @return int
     */
    public int getCount()
    {
        // Count and items are read from channel.pubs on each call, so changes made by the caller
        // to that list show after the next refresh.
        return channel.pubs.size();
    }
    /**
     * getItem
     * @param position int
     * @return Object
     */
    public Object getItem(int position)
    {
        return channel.pubs.get(position);
    }
    /**
     * getItemId
     * @param position int
     * @return long
     */
    public long getItemId(int position)
    {
        // The position is the id. Since appendToList only adds at the end, an existing row keeps
        // its id across appends.
        return position;
    }
    /**
     * getView
     * @param position int
     * @param convertView View
     * @param parent ViewGroup
     * @return View
     */
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        ViewHolder viewHolder;
        if (convertView == null)
        {
            viewHolder        = new ViewHolder();
            // A null parent means the layout root's own layout attributes are not taken from the
            // list.
            convertView       = LayoutInflater.from(context).inflate(R.layout.row_share_show1, null);
            viewHolder.title  = (TextView)convertView.findViewById(R.id.row_share_name);
            viewHolder.master  = (TextView)convertView.findViewById(R.id.row_share_master);
            viewHolder.time  = (TextView)convertView.findViewById(R.id.row_share_time);
            viewHolder.comment  = (TextView)convertView.findViewById(R.id.comment_count);
            viewHolder.img    = (ImageView)convertView.findViewById(R.id.row_share_img);
            // The tag is how the else branch gets the holder back when the list hands in a
            // recycled row.
            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder=(ViewHolder)convertView.getTag();
        }
        viewHolder.title.setText(channel.pubs.get(position).title);
        viewHolder.master.setText(Utility.getUserShownName(channel.pubs.get(position).master));
        viewHolder.time.setText(channel.pubs.get(position).getCtimeShow());
        // Visibility is set on every bind because a recycled row keeps whatever the previous item
        // left.
        viewHolder.comment.setVisibility(View.VISIBLE);
        // The count is prefixed with two spaces, e.g. a commentCount of 3 shows as "  3".
        viewHolder.comment.setText("  " + String.valueOf(channel.pubs.get(position).commentCount));

        // thumbnail must not be null here. A null url hides the image view so a recycled row shows
        // no old picture.
        String                  url     =channel.pubs.get(position).thumbnail.url;
        if(url!=null){
            viewHolder.img.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(url, viewHolder.img);
        }else{
            viewHolder.img.setVisibility(View.GONE);
        }
        return convertView;
    }
}
