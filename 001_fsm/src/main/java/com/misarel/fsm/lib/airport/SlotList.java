/*
 * Declares access to an indexed list of SlotInfo entries, with change and block queries, clearing,
 * resetting and bulk addition of slots.
 */
package com.misarel.fsm.lib.airport;

import com.misarel.fsm.lib.algorithm.util.SlotInfo;

import java.util.Collection;
import java.util.List;

public interface SlotList
{
    List<SlotInfo> getSlotList();

    int getNumSlots();
    
    SlotInfo getSlot(int index);
    
    String getSlotsString();
    
    boolean hasSlotListBlock();

    boolean hasChanged();

    void clear();

    void reset();

    void addSlots(Collection<SlotInfo> newSlots);
}
