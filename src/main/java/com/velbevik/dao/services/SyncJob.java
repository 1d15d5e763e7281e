/*
 * Joins ProgressListener and Runnable into one type with no members.
 */
package com.velbevik.dao.services;

public interface SyncJob extends ProgressListener, Runnable {

}
