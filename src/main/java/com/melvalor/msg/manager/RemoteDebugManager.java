/*
 * Builds a debug report in memory, starting with the device model, and appends text or an
 * exception's class followed by one line per stack frame with its method name and line number.
 * submit sends the whole report through ServerService.createMsg, with 9 in the position where
 * newMsg passes a group id and a fixed title.
 */
package com.melvalor.msg.manager;

import android.os.Build;

import com.melvalor.msg.service.ServerService;

public class RemoteDebugManager {
    StringBuffer out = null;
    String debugName = null;
    public RemoteDebugManager(String name){
        debugName = name;
        out = new StringBuffer();
        out.append(Build.MODEL).append("   ");
    }
    public void append(String msg){
        this.out.append(msg);
    }
    public void append(Exception e){
        StackTraceElement[] trace = e.getStackTrace();
        out.append("   ").append(e.getClass()).append("\n");
        for (int i=0; i < trace.length; i++)
            out.append(trace[i].getMethodName()).append(" ").append(trace[i].getLineNumber()).append("\n");
    }
    public void submit(){
        ServerService.getInstance().createMsg(9,"FileShareToKaoKe",out.toString(),null);
    }
}
