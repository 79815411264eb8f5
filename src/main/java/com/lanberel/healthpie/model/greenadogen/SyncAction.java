/*
 * Holds only the row key for the SYNC_ACTION table; id stays null until an insert fills it.
 */
package com.lanberel.healthpie.model.greenadogen;

/**
 * Entity mapped to table "SYNC_ACTION".
 */
public class SyncAction {

    private Long id;

    public SyncAction() {
    }

    public SyncAction(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

}
