/*
 * Declares a single yes/no query, isCommittable, for implementers to answer.
 */
package cn.dradaria.neoshare.presentation;

public interface Committable {
    boolean isCommittable();
}
