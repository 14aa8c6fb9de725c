/*
 * Empty class with no fields or methods, so it holds no data.
 */
package com.acme.timebox.ab.global;

public class AbAppData {

}
