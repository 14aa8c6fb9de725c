/*
 * Mutable record of one process's name, pid and string-typed details; the two-argument constructor
 * sets only name and pid, leaving the rest null or zero.
 */
package com.acme.timebox.ab.model;

/**
 * 进程信息
 */
public class AbProcessInfo {
	public  String processName;
	public  int pid;
	public  String uid;  
    public  String status;  
    public  String threadsCount;  
    public  long memory;  
    public  String cpu;  
	
	public AbProcessInfo(){
		super();
	}
	
	public AbProcessInfo(String processName,int pid){
		this.processName = processName;
		this.pid = pid;
	}
	
}
