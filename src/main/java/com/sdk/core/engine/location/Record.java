/*
 * A mutable record that ties a boundary place to a proximity state and an optional start and end
 * time. Its equals and hashCode compare all four fields and allow any of them to be null. Because
 * the fields are public and mutable, changing one after the record is put in a hash-based
 * collection will stop it from being found there.
 */
package com.sdk.core.engine.location;

import com.geo.places.model.OrganizationPlace;
import com.geo.places.model.ProximityState;

public final class Record {
    public OrganizationPlace boundary;

    public Long endTime;

    public ProximityState state;

    public Long startTime;

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Record record = (Record) obj;
        // Each Long and boundary field is compared null-safely: two nulls match, and a null never
        // matches a non-null value.
        if (this.startTime == null) {
            if (record.startTime != null) {
                return false;
            }
        } else if (!this.startTime.equals(record.startTime)) {
            return false;
        }
        if (this.boundary == null) {
            if (record.boundary != null) {
                return false;
            }
        } else if (!this.boundary.equals(record.boundary)) {
            return false;
        }
        // The state is compared by reference, not with equals.
        if (this.state != record.state) {
            return false;
        }
        if (this.endTime == null) {
            if (record.endTime != null) {
                return false;
            }
        } else if (!this.endTime.equals(record.endTime)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int fieldHash;
        // Each field's hash, or 0 when the field is null, is added and the sum is multiplied by
        // 31, in the order start, boundary, state, end. With all four fields null the result is
        // 31·31·31·31 = 923521. The same fields as equals are used, so equal records hash alike.
        int result = 1 * 31;
        if (this.startTime == null) {
            fieldHash = 0;
        } else {
            fieldHash = this.startTime.hashCode();
        }
        result = (result + fieldHash) * 31;
        if (this.boundary == null) {
            fieldHash = 0;
        } else {
            fieldHash = this.boundary.hashCode();
        }
        result = (result + fieldHash) * 31;
        if (this.state == null) {
            fieldHash = 0;
        } else {
            fieldHash = this.state.hashCode();
        }
        result = (result + fieldHash) * 31;
        if (this.endTime != null) {
            fieldHash = this.endTime.hashCode();
        } else {
            fieldHash = 0;
        }
        return result + fieldHash;
    }
}
