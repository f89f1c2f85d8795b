/*
 * Stand-in for the fast-scroll library (com.futuremind.recyclerfastscroll:fastscroll), which no
 * registry serves: only the member the app uses.
 */
package com.futuremind.recyclerviewfastscroll;

/**
 * Implemented by a RecyclerView adapter to give FastScroller the bubble text for a position.
 */
public interface SectionTitleProvider {
    String getSectionTitle(int position);
}
