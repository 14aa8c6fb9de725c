/*
 * Empty class with no fields or methods, so instances carry no data.
 */
package com.acme.timebox.ab.http;

public class AbResponseObject{

}
