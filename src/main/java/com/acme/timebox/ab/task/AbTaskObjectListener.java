/*
 * Listener variant with generic hooks to produce an object and to receive a typed result.
 */
package com.acme.timebox.ab.task;

public abstract class AbTaskObjectListener extends AbTaskListener { 
    public abstract <T> T getObject();  
    public abstract <T> void update(T result); 
}
