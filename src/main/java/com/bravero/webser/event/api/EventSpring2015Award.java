/*
 * Declares no fields or methods, so it carries no state.
 */
package com.bravero.webser.event.api;

public class EventSpring2015Award {
}
