/*
 * Holds one lazily created shared instance that owns a GetselfInfoRequest, and only creates and
 * returns that instance.
 */
package com.acme.timebox.protocol.manager;

import com.acme.timebox.protocol.request.GetselfInfoRequest;

public class GetselfInfoBaseManager {

		private static GetselfInfoBaseManager instance = null;
		private GetselfInfoRequest        mRequest  = new GetselfInfoRequest();

		public static GetselfInfoBaseManager getInstance() {
			if (instance == null) {
				instance = new GetselfInfoBaseManager();
			}
			return instance;
		}
		

}
