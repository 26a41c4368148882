/*
 * Empty marker interface that the model classes implement so they share one type.
 */
package com.drabedex.types;

public interface DrabedexType {
}
