/*
 * Handles push broadcasts. A payload arriving with action 10001 is parsed, re-serialized,
 * encrypted and posted to NetConfig.APP_URL, and GetuiResponseListener decodes the encrypted
 * reply. The reply's message type picks the screen a notification opens: types 0 to 8 map straight
 * to an Intent, while types 9 to 11 first fetch plan data through PlanManager and notify from its
 * callback. Every posted notification shares one ID and is followed by a message-count broadcast.
 */
package com.acme.timebox.receiver;

import com.acme.timebox.net.NetConfig;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.acme.timebox.AnnouncementActivity;
import com.acme.timebox.GoActivity;
import com.acme.timebox.PlanDetailActivity;
import com.acme.timebox.PlanMembersActivity;
import com.acme.timebox.R;
import com.acme.timebox.ab.Object.RequestGetuiMessage;
import com.acme.timebox.ab.Object.ResponseGetuiMessage;
import com.acme.timebox.ab.global.AbConstant;
import com.acme.timebox.ab.http.AbHttpUtil;
import com.acme.timebox.ab.http.AbStringHttpResponseListener;
import com.acme.timebox.ab.util.AbLogUtil;
import com.acme.timebox.ab.util.AbStrUtil;
import com.acme.timebox.contacts.ContactsListActivity;
import com.acme.timebox.net.ThreeDes;
import com.acme.timebox.plan.PlanManager;
import com.acme.timebox.protocol.data.DataPlan;
import com.acme.timebox.utils.ToastUtil;
import com.acme.timebox.utils.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeboxPushReceiver extends BroadcastReceiver {

    /**
     * Set from the first onReceive and reused by every later method, including the network and
     * plan callbacks, for as long as this instance lives.
     */
    private Context mContext = null;

    private NotificationManager mNotificationManager = null;
    
    private PlanManager manager = null;

    @Override
	public void onReceive(Context context, Intent intent) {
    	if(mContext == null){
    		mContext = context;
    	}

        if(mNotificationManager == null){
        	mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        
        Bundle bundle = intent.getExtras();
        AbLogUtil.e(context, "receive the payload message!");
        // Only action 10001 is processed; every other action value is ignored.
        switch (bundle.getInt("action")) {

	        case 10001:
	            AbLogUtil.e(context, "receive the push message!");
	            // 获取透传数据
	            byte[] payload = bundle.getByteArray("payload");

	            if (payload != null) {
	                // Decoded with the platform default charset.
	                String messageData = new String(payload);
	                
	                AbLogUtil.e(context, "receive the content=" + messageData);
	                
	                try {
	                	JSONObject msgJsonObj = new JSONObject(messageData);
	                	RequestGetuiMessage requestGetuiMessage = new RequestGetuiMessage();
	                	// The payload is parsed into RequestGetuiMessage and written back out by
	                	// toJson, so the posted body holds only the fields that class reads and
	                	// writes, not the raw payload.
	                	requestGetuiMessage.toObject(msgJsonObj);
	                	
	                	JSONObject msgContentReqJsonObj = new JSONObject();
	                	requestGetuiMessage.toJson(msgContentReqJsonObj);
	                	String msgContentReqStr = msgContentReqJsonObj.toString();
	                	AbLogUtil.e(context, "req message content str=" + msgContentReqStr);
	                	
	                	if(!AbStrUtil.isEmpty(msgContentReqStr)){
	                		AbHttpUtil mAbHttpUtil = AbHttpUtil.getInstance(context);
	                		// The body is encrypted with ThreeDes before posting. The listener
	                		// keeps the request so that its title and info can label the
	                		// notification later.
	                		mAbHttpUtil.postStringBody(
	                				NetConfig.APP_URL, 
	                				ThreeDes.encryptString(msgContentReqStr),
	                				new GetuiResponseListener(requestGetuiMessage)
	                		);
	                	}
	                	
	                } catch (JSONException e) {
	                    // A malformed payload ends here, with no request and no notification.
	                    e.printStackTrace();
	                }
	            }
	            break;
	        default:
	            break;
        }
    }

    private void sendNotification(Intent directIntent, RequestGetuiMessage reqGetuiMessage, ResponseGetuiMessage responseGetuiMessage){
    	// A nonzero isexpired flag suppresses the notification, and so does a null intent.
    	if(responseGetuiMessage.getIsexpired() != 0){
    		AbLogUtil.e(mContext, "getui isexpired");
    	}else{
    		if(directIntent != null){
    	        // With a fixed request code and FLAG_UPDATE_CURRENT, intents that compare equal
    	        // share one PendingIntent whose extras are replaced by the newest ones. A tap then
    	        // opens the latest message's data.
    	        PendingIntent contentIntent = PendingIntent.getActivity(mContext, AbConstant.GETUI_DIRECT_REQ_CODE, directIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    	        Notification.Builder notificationBuilder = new Notification.Builder(mContext);
    	        // Title and info come from the original request message, not from the server
    	        // reply.
    	        notificationBuilder
    	        	.setContentIntent(contentIntent)
    	            .setSmallIcon(R.drawable.ic_launcher)
    	            .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_launcher))
    	            .setContentTitle(reqGetuiMessage.getMsgTitle())
    	            .setContentInfo(reqGetuiMessage.getMsgInfo())
    	            .setWhen(System.currentTimeMillis())
    	            .setAutoCancel(true);

    	        Notification notification = notificationBuilder.build();
    	        notification.defaults  |= Notification.DEFAULT_SOUND;
    	        notification.defaults |= Notification.DEFAULT_VIBRATE;

    	        // Because the notification ID is fixed, each new notification replaces the one
    	        // still shown.
    	        mNotificationManager.notify(AbConstant.GETUI_NOTIFICATION_ID, notification);
    		}
    	}
    }

    public Intent getDirectionNotification( ResponseGetuiMessage responseGetuiMessage){
    	Intent directIntent = null;

    	int msgType = responseGetuiMessage.getMsgType();
    	// Type -1, and any type outside 0 to 8, yields null and so no notification.
    	if(msgType == -1){
    		return directIntent;
    	}
    	switch(msgType){
	    	case 0:
	    		directIntent = new Intent();
		        directIntent.setClass(mContext, AnnouncementActivity.class);
		        directIntent.putExtra("title", responseGetuiMessage.getMsgTitle());
		        directIntent.putExtra("content", responseGetuiMessage.getMsgInfo());
	    		break;
	    	case 1:
	    	case 2:
	    	case 3:
	    		directIntent = new Intent();
		        directIntent.setClass(mContext, ContactsListActivity.class);
	    		break;
	    	case 4:
	    	case 5:
	    	case 6:
			case 7:
	    	case 8: {
				DataPlan agreeDp = new DataPlan();
				// Types 4 and 7 mark the plan type "1", and types 5, 6 and 8 mark it "0"; for
				// example, msgType 6 gives "0". The plan id is the message's oid.
				if (msgType == 4 || msgType == 7) {
					agreeDp.setType("1");
				} else {
					agreeDp.setType("0");
				}
				agreeDp.setPlanid(responseGetuiMessage.getMsgOid());
				agreeDp.setName(responseGetuiMessage.getMsgTitle());

				directIntent = new Intent();
				directIntent.setClass(mContext, PlanMembersActivity.class);
				directIntent.putExtra("plan", agreeDp);
			}
				break;
	    	default:
    			break;
    	}

    	return directIntent;
    }

	public Intent getDataPlanDirectionNotification(RequestGetuiMessage requestGetuiMessage, ResponseGetuiMessage msg){
    	Intent directIntent = null;
    	
    	// Looks the plan up by msgSubid. The returned intent is null, so onDataHandle posts
    	// nothing itself; the notification comes later from dump's callback.
    	dump(msg.getMsgSubid(), requestGetuiMessage, msg);
    	
    	return directIntent;
    }
    
    public Intent getDataPlanDetailDirectionNotification(RequestGetuiMessage requestGetuiMessage, ResponseGetuiMessage msg){
    	Intent directIntent = null;
    	
    	// Same as above, but the plan is looked up by msgOid.
    	dump(msg.getMsgOid(), requestGetuiMessage, msg);
    	
    	return directIntent;
    }
    
    private void dump(String id, final RequestGetuiMessage requestGetuiMessage, final ResponseGetuiMessage msg){
    	if(manager == null){
    		manager = PlanManager.getInstance(this); 
    	}
		// The listener is registered before getPlanBase is called, and it captures the request and
		// the reply so the notification can be built once the plan arrives.
		manager.setGetPlanBaseListener(new PlanManager.GetPlanBaseListener() {
			@Override
			public void onFinishGetPlanBase(DataPlan dp) {
				if (dp != null) {
					Intent planIntent = new Intent();
					// Type 9 opens the plan detail, and types 10 and 11 open GoActivity as a going
					// plan with state 3. Any other type returns without notifying.
					if(msg.getMsgType() == 9){
						dp.setType("1");
						
						planIntent.setClass(mContext, PlanDetailActivity.class);
						
					}else if(msg.getMsgType() == 10 || msg.getMsgType() == 11){
						planIntent.setClass(mContext, GoActivity.class);
						
						dp.setGoingid(msg.getMsgOid());
						// Joins the user id and the message oid; for example, user 42 and oid "77"
						// give "42_77".
						dp.setGoing_and_user_id(new StringBuilder(String.valueOf(UserInfo.getUserId(mContext))).append("_").append(msg.getMsgOid()).toString());

						dp.setType("1");
						dp.setState(3);
					}else{
						//do nothing
						return;
					}
					
					planIntent.putExtra("plan", dp);
					sendNotification(planIntent, requestGetuiMessage, msg);
					sendAddMsgCount();
				}else {
					// A null plan shows a failure toast and sends neither a notification nor the
					// count broadcast.
					ToastUtil.show(mContext, "获取数据失败");
					return;
				}
			}
		});
		manager.getPlanBase(id);
    }
    
    private void sendAddMsgCount(){
    	AbLogUtil.e(mContext, "sendAddMsgCount ");
    	// The broadcast carries no extras; it only signals that one more message arrived.
    	Intent msgCountIntent = new Intent("com.acme.timebox.msg.count.add");
    	mContext.sendBroadcast(msgCountIntent);
    }

    public class GetuiResponseListener extends AbStringHttpResponseListener {

    	/**
    	 * Kept so the notification built from the reply can show this request's title and info.
    	 */
    	private RequestGetuiMessage mRequestGetuiMessage = null;

    	public GetuiResponseListener(RequestGetuiMessage requestGetuiMessage){
    		mRequestGetuiMessage = requestGetuiMessage;
    	}
    	
    	@Override
        public void onStart() {

        }

        // 获取数据成功会调用这里
        @Override
        public void onSuccess(int statusCode, Object content) {

        }

        // 处理返回的数据
        @Override
        public void onDataHandle(int statusCode, String content) {

        	ResponseGetuiMessage responseGetuiMessage = null;

        	AbLogUtil.e(mContext, "onDataHandle!");
        	AbLogUtil.e(mContext, "getuimsg=" + ThreeDes.decryptString(content));

            // An empty reply is ignored. Otherwise it is decrypted with ThreeDes and parsed into
            // ResponseGetuiMessage, and only status 0 goes further.
            if(!AbStrUtil.isEmpty(content)){
            	try {
            		JSONObject contentJsonObject = new JSONObject(ThreeDes.decryptString(content));
            		responseGetuiMessage = new ResponseGetuiMessage();
            		responseGetuiMessage.toObject(contentJsonObject);

            		if(responseGetuiMessage.getStatus() == 0){
            			Intent intent = null;
            			// Types 9 to 11 return null here and notify from PlanManager's callback
            			// instead; other types get their intent at once.
            			if(responseGetuiMessage.getMsgType() == 9 ){
            				intent = getDataPlanDetailDirectionNotification(mRequestGetuiMessage, responseGetuiMessage);
            			}else if(responseGetuiMessage.getMsgType() == 10 || responseGetuiMessage.getMsgType() == 11){

            				intent = getDataPlanDirectionNotification(mRequestGetuiMessage, responseGetuiMessage);
            			}else{
            				intent = getDirectionNotification(responseGetuiMessage);
            			}

            			// A null intent, as for an unknown type, posts nothing and leaves the
            			// count unchanged.
            			if(intent != null){
            				sendNotification(intent, mRequestGetuiMessage, responseGetuiMessage);
            				sendAddMsgCount();
            			}
            		}

            	} catch (JSONException e) {
            		e.printStackTrace();
            	}
            }
        }

        @Override
        public void onFinish() {

        }


        // 以下都是错误处理
        @Override
        public void onFailure(int statusCode, String content, Exception error) {

        }

    }

}
