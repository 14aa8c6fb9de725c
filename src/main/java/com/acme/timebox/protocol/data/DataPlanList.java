package com.acme.timebox.protocol.data;

import java.io.Serializable;

/** 计划列表项 */
public class DataPlanList implements Serializable {
}
