/*
 * Declares an empty class with no fields or methods.
 */
package com.alnolor.web;

public class DownLoadService {

}
