/*
 * Builds one list row per comment entity and turns comment text into a short styled line. inflate
 * fills in author, text and time, and sends row and delete clicks to the adapter listener as
 * COMMAND_COMMENT_DETAIL or COMMAND_COMMENT_DELETE, with the comment as the clicked view's tag.
 * handleComment strips markup through getNoHTMLString. Text that had no tags is rendered as HTML.
 * Otherwise a multi-comment icon is put in front through imageGetter. The result is cut to 100
 * characters.
 */
package com.melvalor.msg.listadapter;

import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvalor.android.engine.view.list.UIFListViewAdapterEventListener;
import com.melvalor.msg.R;
import com.melvalor.msg.entity.MsgCommentEntity;
import com.melvalor.msg.manager.UserManager;
import com.melvalor.msg.util.Utility;
import com.melvalor.msg.view.MyListViewAdapter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * MsgCommentListAdapter<br>
 */
public class MsgCommentListAdapter extends MyListViewAdapter
{
	/**
	 * When true, the delete control is hidden on comments whose author name differs from the
	 * signed-in user's.
	 */
	private boolean checkDel = false;
    /**
     * constructor
     * @param p_inflater LayoutInflater
     * @param p_adapterListener UIFListViewAdapterEventListener
     * @param p_checkDel boolean
     */
    public MsgCommentListAdapter(LayoutInflater p_inflater, UIFListViewAdapterEventListener p_adapterListener, boolean p_checkDel)
    {
        super(p_inflater, p_adapterListener);
        checkDel = p_checkDel;
    }
    /**
     * inflate m to view
     * @param m Object
     * @return View
     */
    public ViewGroup inflate(Object m)
    {
        final MsgCommentEntity          comment       = (MsgCommentEntity)m;
        ViewGroup                   row       = (ViewGroup)inflater.inflate(R.layout.row_comment_msg_show, null);
        // The comment rides on the row's tag so the listener can tell which comment was tapped
        // from the view passed with the event.
        row.setTag(comment);
        row.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View p_paramView)
            {
                adapterListener.onListRowEvent(p_paramView, COMMAND_COMMENT_DETAIL);
            }
        });
        TextView                    person    = (TextView)row.findViewById(R.id.view_body_row_person);
        person.setText(Utility.getUserShownName(comment.user));
        TextView                    content   = (TextView)row.findViewById(R.id.view_body_row_content);
        content.setText(handleComment(comment.content));
        TextView                    time      = (TextView)row.findViewById(R.id.view_body_row_time);
        time.setText(comment.getCtimeShow());
        ImageView                   view      = (ImageView)row.findViewById(R.id.view_body_row_img);

        // only the author of a comment may delete it
        if(checkDel&&!UserManager.getInstance().getUser().m_userName.equals(comment.user.m_userName)){
        	View del = row.findViewById(R.id.view_body_row_delete);
        	del.setVisibility(View.INVISIBLE);
        }
        // INVISIBLE keeps the hidden control's space, so the other row items stay in the same
        // place whether or not delete shows.
        View delete = row.findViewById(R.id.view_body_row_delete);
        delete.setTag(comment);
        delete.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View p_paramView)
            {
                adapterListener.onListRowEvent(p_paramView, COMMAND_COMMENT_DELETE);
            }
        });

        return row;
    }
    /**
     * handleComment
     * @param comment String
     * @return Spanned
     */
    public Spanned handleComment(String comment)
    {
        // comment must not be null, since its length is read below even though getNoHTMLString
        // accepts null. Equal lengths mean no markup was stripped. For example, "<b>hi</b>"
        // becomes "hi", which is shorter, so the icon branch runs and shows the icon followed by
        // "hi".
        String      str     = getNoHTMLString(comment);
        Spanned     spann;
        if (comment.length() == str.length())
        {
            spann = Html.fromHtml(comment);
        }
        else
        {
            // Drops entities of 1 to 10 letters, such as "&nbsp;" and "&amp;". Numeric ones like
            // "&#39;" stay.
            str=str.trim().replaceAll("\\&[a-zA-Z]{1,10};", "").trim();
            if(str.isEmpty()){
                // When nothing is left after removing tags and named entities, a fixed prompt
                // follows the icon. The img src is the drawable id as a decimal string, which
                // imageGetter parses back.
                spann = Html.fromHtml("<img src='"+R.drawable.body_msg_list_comment_multi+"'/>  <font color=\"#587abc\">点击查看全部</font>", imageGetter, null);
            }else {
                spann = Html.fromHtml("<img src='"+R.drawable.body_msg_list_comment_multi+"'/>" + str, imageGetter, null);
            }
        }
        // Html.fromHtml puts one object-replacement character where the img was, so the icon
        // counts as one. For example, the icon plus 120 letters keeps the icon and 99 letters.
        if (spann.length() > 100)
          spann = (Spanned)spann.subSequence(0, 100);
        return spann;
    }

    private Html.ImageGetter imageGetter = new Html.ImageGetter()
    {
        public Drawable getDrawable(String paramString)
        {
            // src holds the drawable id that handleComment wrote as a number.
            int          id    = Integer.parseInt(paramString);
            Drawable     d     = MsgCommentListAdapter.this.inflater.getContext().getResources().getDrawable(id);
            // The bounds run from -5 to the intrinsic height, so the drawable is stretched 5
            // pixels upward past its natural box.
            d.setBounds(0, -5, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            return d;
        }
    };

    private Html.ImageGetter imageGetter2 = new Html.ImageGetter()
    {
        public Drawable getDrawable(String paramString)
        {
            int          id    = com.melvalor.msg.R.drawable.body_msg_list_comment_multi;
            Drawable     d     = MsgCommentListAdapter.this.inflater.getContext().getResources().getDrawable(id);
            d.setBounds(0, -5, 0, 0);
            return d;
        }
    };

    /**
     * Script and style blocks are removed with their contents before the general tag pass, so text
     * inside them does not survive. For example, "a<script>x</script><i>b</i>" gives "ab".
     * Entities are kept. Null input, or an exception in any step, gives "".
     */
    public static String getNoHTMLString(String html)
    {
        String         str      = "";
        String         text;
        if(html == null)
            return "";
        try
        {
            // The lazy quantifiers end each match at the first closing tag, so two script blocks
            // are removed one at a time without taking the text between them.
            String        regEx_script     = "<[\\s]*?script[^>]*?>[\\s\\S]*?<[\\s]*?\\/[\\s]*?script[\\s]*?>";
            String        regEx_style      = "<[\\s]*?style[^>]*?>[\\s\\S]*?<[\\s]*?\\/[\\s]*?style[\\s]*?>";
            String        regEx_html       = "<[^>]+>";
            // 去除script
            Pattern       p_script         = Pattern.compile(regEx_script, Pattern.CASE_INSENSITIVE);
            Matcher       m_script         = p_script.matcher(html);
            text = m_script.replaceAll("");
            // 去除style
            Pattern       p_style          = Pattern.compile(regEx_style, Pattern.CASE_INSENSITIVE);
            Matcher       m_style          = p_style.matcher(text);
            text = m_style.replaceAll("");
            // 去除HTML标签
            Pattern       p_html           = Pattern.compile(regEx_html, Pattern.CASE_INSENSITIVE);
            Matcher       m_html           = p_html.matcher(text);
            str = m_html.replaceAll("");
        }
        catch (Exception e)
        {
            ;
        }
        return str;
    }

    /**
     * These event codes are passed to adapterListener.onListRowEvent for delete and detail taps.
     */
    public static final int      COMMAND_COMMENT_DELETE     = 30;

    public static final int      COMMAND_COMMENT_DETAIL         = 31;
}
