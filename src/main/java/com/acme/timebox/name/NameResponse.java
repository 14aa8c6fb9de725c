/*
 * Holds the NameResponse class, which declares no members.
 */
package com.acme.timebox.name;

public class NameResponse {

}
