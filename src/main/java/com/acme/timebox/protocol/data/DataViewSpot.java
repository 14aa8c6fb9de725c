package com.acme.timebox.protocol.data;

import java.io.Serializable;

/** 景点 */
public class DataViewSpot implements Serializable {
}
