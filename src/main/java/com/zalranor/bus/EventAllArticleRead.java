/*
 * Carries no data; subscribers react to its type alone.
 */
package com.zalranor.bus;

public class EventAllArticleRead {
}
