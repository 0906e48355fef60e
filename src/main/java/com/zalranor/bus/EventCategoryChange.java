/*
 * Carries no fields; only its type carries meaning to subscribers.
 */
package com.zalranor.bus;

public class EventCategoryChange {
}
