/*
 * Callbacks for a grid's delete flow: swipe effect, confirmed delete, cancel.
 */
package com.acme.timebox.ab.db;

public interface GridViewDeleteListener {
    public void onDelDropDrown();//滑动效果
    public void onDelConfirmed();//确定删除
    public void onDelCancel();//取消删除
}
