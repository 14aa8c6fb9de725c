package com.acme.timebox.chat.service;

parcelable MsgInformation;
