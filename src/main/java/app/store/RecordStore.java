/*
 * Storage contract: close, create, check whether the store exists, and open a DataOutputStream for
 * writing into it.
 */
package app.store;

import java.io.DataOutputStream;

public interface RecordStore {

    void close();

    void create();

    boolean exists();

    DataOutputStream openOutputStream();
}
