/*
 * Callbacks through which a delete flow reports cancel, confirm and drop-down events, and success
 * or failure with the DelPhotoInfo list.
 */
package com.acme.timebox.ab.dataloader;

import java.util.List;

/**
 * 删除相关的回调接口
 */
public interface AlbumDeleteListener {
    public void onDelCancel();
    public void onDelSuccess(List<DelTaskListener.DelPhotoInfo> delPhotoInfos);
    public void onDelFail(List<DelTaskListener.DelPhotoInfo> delPhotoInfos);
    public void onDelDropDrown();
    public void onDelConfirmed();
}
