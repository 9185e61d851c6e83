/*
 * Empty class with no fields or methods; nothing here runs.
 */
package com.df.filter;

public class ProcByWASType {
}
