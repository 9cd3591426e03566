/*
 * Defines the schema as a numbered chain of SQL steps for the message, follow, blockhash, account,
 * action, support, history and primsg tables and their indexes. update(n) enters the switch at
 * step n and, because no case ends with break, falls through and runs every later step as well.
 * Steps 28 to 33 end without applying anything, and any other number throws a RuntimeException.
 */
package nxt;

import nxt.db.DbVersion;

class TwitterDbVersion extends DbVersion {

  @Override
  protected void update(int nextUpdate) {
    // Example: nextUpdate 24 applies the history alters at 24, 25 and 27, passes step 26, then
    // drops from 28 into 29's return; nextUpdate 1 runs every step from the first table onward.
    switch (nextUpdate) {
    // dbid IDENTITY is generated by the database; support and cmts are NOT NULL with no default,
    // so inserts must supply them, while fwds falls back to 0.
    case 1:
      apply("CREATE TABLE IF NOT EXISTS message (dbid IDENTITY,"
          + "id varchar NOT NULL," + "body varchar,"
          + " timestamp BIGINT NOT NULL, height INT NOT NULL,"
          + "iscmt int NOT NULL," + "isfwd int NOT NULL,"
          + "sender varchar NOT NULL,"
          + " support INT NOT NULL, cmts int NOT NULL, fwds int NOT NULL default 0,"
          + "reflink varchar," + " reftype varchar,"
          + " refdesc varchar)");

    // Later steps depend on this fall-through, so adding a break would leave a fresh database
    // without the indexes and tables that follow.
    case 2:
      apply("CREATE INDEX IF NOT EXISTS message_id_idx ON message (id)");
    case 3:
      apply("CREATE INDEX IF NOT EXISTS message_ref_idx ON message (reflink)");
    case 4:
      apply("CREATE TABLE IF NOT EXISTS follow (dbid IDENTITY,"
          + "account varchar NOT NULL," + "follow varchar NOT NULL)");
    case 5:
      apply("CREATE TABLE IF NOT EXISTS blockhash (height int primary key,"
          + "blockid varchar NOT NULL," + "prehash varchar)");
    case 6:
      // The NOT NULL column gets default 0, so follow rows that already exist receive 0 rather
      // than breaking the constraint.
      apply("alter table follow add column if not exists height int NOT NULL default 0");
    case 7:
      apply("CREATE INDEX IF NOT EXISTS follow_account_idx ON follow (account)");
    case 8:
      apply("CREATE INDEX IF NOT EXISTS follow_follow_idx ON follow (follow)");
    case 9:
      // account is the primary key, so a second row for the same account string is rejected.
      apply("CREATE TABLE IF NOT EXISTS account (account varchar primary key,"
          + "name varchar,"
          + " description varchar," + " height INT NOT NULL," + " localname varchar)");

    case 10:
      // type defaults to 'type.tweet' when an insert leaves it out.
      apply("CREATE TABLE IF NOT EXISTS action (dbid IDENTITY,"
          + "account varchar NOT NULL," + " groupid int NOT NULL,"
          + "jsonstr varchar,"
          + "type varchar NOT NULL default 'type.tweet')");
    case 11:
      apply("CREATE TABLE IF NOT EXISTS support (dbid IDENTITY,"
          + "msgid varchar NOT NULL," + "msgtype varchar NOT NULL,"
          + "account varchar NOT NULL," + " height int NOT NULL)");
    case 12:
      apply("CREATE TABLE IF NOT EXISTS history (dbid IDENTITY,"
          + "txid varchar NOT NULL," + "msghash binary,"
          + "message binary," + "height int NOT NULL)");
    case 13:
      // Same pattern as height: default 0 fills existing follow rows.
      apply("alter table follow add column if not exists cancel int NOT NULL default 0");
    case 14:
      apply("alter table action add column if not exists rid varchar");

    case 15:
      apply(null);
    case 16:
      apply(null);

    case 17:
      apply("CREATE TABLE IF NOT EXISTS primsg (dbid IDENTITY,"
          + "id varchar NOT NULL,"
          + "sender varchar," + "recpt varchar, msgenc binary,nonce binary,"
          + "timestamp BIGINT NOT NULL,height int NOT NULL)");
    case 18:
      apply("CREATE INDEX IF NOT EXISTS pm_from_idx ON primsg (sender)");
    case 19:
      apply("CREATE INDEX IF NOT EXISTS pm_to_idx ON primsg (recpt)");
    case 20:
      apply("CREATE INDEX IF NOT EXISTS pm_id_idx ON primsg (id)");

    case 21:
      apply("alter table primsg add column if not exists read int NOT NULL default 0");
    case 22:
      apply(null);
    case 23:
      apply(null);
    case 24:
      apply("alter table history add column if not exists sender varchar");
    case 25:
      apply("alter table history add column if not exists epochtime bigint not null default 0");
    case 26:
      apply(null);
    case 27:
      apply("alter table history add column if not exists istext int not null default 0");
    // Step 28 has no statement of its own and falls straight into the return below.
    case 28:

    case 29: return;
    case 30: return;
    case 31: return;
    case 32: return;
    case 33: return;

    // Reached for 0, negative numbers or anything above 33.
    default:
      throw new RuntimeException(
          "Blockchain database inconsistent with code, probably trying to run older code on newer database");
    }
  }

}
