/*
 * Builds emitters from a table of integer rows that is read once from the BUFF config section and
 * shared by all emitters. fire stamps the current time and dispatches the row's trigger event.
 * update clears a non-zero state once the row's interval has passed since the last fire.
 */
package com.dorverel.app;

import java.util.Hashtable;

public final class BulletEmitter {
    int id;
    int state;
    Entity target;
    private DataRecord data;
    private long lastFire;
    private long interval;
    int fireCount;
    private int triggerId;
    private static Hashtable dataTable;

    public static void loadTable() {
        // The table is built once and reused, and create loads it lazily on first use.
        if (dataTable != null) return;
        dataTable = new Hashtable();
        ConfigLoader cfg = ConfigLoader.getInstance();
        Hashtable source = cfg.getSection("BUFF");
		// BFC holds the entry count, so a BFC of 3 reads keys BF1, BF2 and BF3.
		int attrCount = Integer.parseInt((String) source.get("BFC"));
        for (int i = 0; i < attrCount; i++) {
            int[] bData = ConfigLoader.parseIntArray((String) source.get("BF"
                    + (i + 1)), 0, ",", 0);

            // Rows are keyed by their first value, so a later row with the same first value
            // replaces an earlier one.
            dataTable.put(new Integer(bData[0]), bData);
        }
        cfg.release("BUFF");

    }

    public static BulletEmitter create(int p_Id) {
        BulletEmitter b = new BulletEmitter();

        if (dataTable == null) loadTable();

        b.data = DataRecord.obtain();
        int[] bData = (int[]) dataTable.get(new Integer(p_Id));
        b.data.load(bData);
        b.id = p_Id;
        b.triggerId = b.data.fields[2];
        b.fireCount = b.data.fields[4];
        b.interval = b.data.fields[1];

        b.state = 0;
        return b;
    }

    public final void fire() {

        this.lastFire = GameCanvasBase.currentTime;
        if (this.triggerId != -1) EventDispatcher.dispatch(this.triggerId, target,this);
    }

    public final void update(long t) {
        if (this.state == 0) return;

        // An interval of -1 keeps the state set indefinitely; with interval 500 and lastFire 1000,
        // state drops to 0 at any t of 1500 or more.
        boolean end = (this.interval == -1)
                    ? false
                    : (t - this.lastFire >= this.interval);
        if (end) this.state = 0;
    }

}
