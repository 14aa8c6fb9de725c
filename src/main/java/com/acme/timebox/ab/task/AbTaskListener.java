/*
 * Base callback with empty get, update and progress hooks that subclasses override as needed.
 */
package com.acme.timebox.ab.task;

public class AbTaskListener {  
  
    public  void get(){};  
    public  void update(){};  
    public  void onProgressUpdate(Integer... values){};
  
}
