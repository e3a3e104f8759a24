/*
 * Declares no fields or methods, so it carries no state.
 */
package com.bravero.webser.event.award;

public class AwardRecordPool {
}
