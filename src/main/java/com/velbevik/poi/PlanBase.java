/*
 * Abstract base that only combines the SyncJob and Validatable interfaces.
 */
package com.velbevik.poi;

import com.velbevik.cdn.Validatable;
import com.velbevik.dao.services.SyncJob;

abstract public class PlanBase implements SyncJob, Validatable {
}
