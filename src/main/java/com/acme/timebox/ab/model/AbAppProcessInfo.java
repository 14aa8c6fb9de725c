/*
 * Mutable record of one running app process (name, pid, uid, status, memory, icon and more) that
 * sorts by process name and then by memory.
 */
package com.acme.timebox.ab.model;

import android.graphics.drawable.Drawable;

public class AbAppProcessInfo implements Comparable<AbAppProcessInfo>{
	
	//进程名称
	public  String processName;
	public  int pid;
	public  String appName;
	public  int uid;
	public  String status;
    public  String threadsCount;
    public  long memory;
    public  String cpu;
    public  Drawable icon;
    
    
	
	public AbAppProcessInfo(){
		
	}
	
	public AbAppProcessInfo(String processName,int pid,int uid){
		this.processName = processName;
		this.pid = pid;
		this.uid = uid;
	}
	
	@Override
	public int compareTo(AbAppProcessInfo another) {
		// Sorts by processName ascending, then by memory descending: for equal names, memory 200
		// against 100 returns -1, so the larger one comes first. Both processName values must be
		// non-null.
		return this.processName.compareTo(another.processName)==0?(this.memory<another.memory?1:(this.memory==another.memory?0:-1)):this.processName.compareTo(another.processName);  
	}
	

}
