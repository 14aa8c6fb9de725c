/*
 * Listener variant that adds abstract hooks to produce a list and to receive a list result.
 */
package com.acme.timebox.ab.task;

import java.util.List;

public abstract class AbTaskListListener extends AbTaskListener {  
    public abstract List<?>  getList(); 
    public abstract void update(List<?> result); 
}
