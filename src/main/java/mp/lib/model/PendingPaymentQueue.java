/*
 * Mirrors the status-1 payments from the database into a separate preferences file as parallel
 * indexed entries: row id, confirm code, error code, opt-in pattern, and confirm and failed
 * patterns. Incoming identifiers are matched against these entries; a matching index yields a row
 * id, and that row is loaded, changed and saved. rebuildQueue must run first, because until then
 * the count is 0 and every lookup finds nothing.
 */
package mp.lib.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.List;

import billing.lib.DatabaseHelper;
import billing.lib.PrefsUtil;

public final class PendingPaymentQueue
{
  private Context context;

  public PendingPaymentQueue(Context ctx)
  {
    this.context = ctx;
  }

  /**
   * Reads entries prefix0 to prefix(count-1); a missing entry becomes null, and a count of 0 gives
   * an empty array.
   */
  private String[] readPrefArray(String prefix)
  {
    SharedPreferences prefs = this.context.getSharedPreferences("com.fortumo.android.PREFS_PENDING", Context.MODE_PRIVATE);
    int count = prefs.getInt("count", 0);
    String[] result = new String[count];
    for (int i = 0; i < count; i++)
      result[i] = prefs.getString(prefix + i, null);
    return result;
  }

  public int getPendingCount()
  {
    return this.context.getSharedPreferences("com.fortumo.android.PREFS_PENDING", Context.MODE_PRIVATE).getInt("count", 0);
  }

  public String[] getConfirmIds()
  {
    return readPrefArray("confirm");
  }

  public String[] getErrorIds()
  {
    return readPrefArray("error");
  }

  public String[] getConfirmPatterns()
  {
    return readPrefArray("confirm_pattern");
  }

  public String[] getFailedPatterns()
  {
    return readPrefArray("failed_pattern");
  }

  public String[] getOptinIds()
  {
    return readPrefArray("optin");
  }

  /**
   * Returns the stored message whose entry under this prefix equals billingId, taking the first
   * matching index. Returns null for an empty id, no match, or a row no longer in the database.
   */
  private PaymentMessage findPending(String billingId, String prefix)
  {
    if (TextUtils.isEmpty(billingId))
      return null;
    String[] ids = readPrefArray(prefix);
    int pendingIndex = -1;
    for (int i = 0; i < ids.length; i++)
      if (billingId.equals(ids[i]))
      {
        pendingIndex = i;
        break;
      }
    if (pendingIndex < 0)
      return null;
    SharedPreferences prefs = this.context.getSharedPreferences("com.fortumo.android.PREFS_PENDING", Context.MODE_PRIVATE);
    // The row id shares the matched index, since rebuildQueue writes all entries for message i
    // under the same suffix i.
    long id = prefs.getLong("id" + pendingIndex, -1L);
    SQLiteDatabase db = DatabaseHelper.getInstance(this.context.getApplicationContext()).openDatabase();
    PaymentMessage msg = PaymentMessage.findById(db, id);
    DatabaseHelper.getInstance(this.context).closeDatabase();
    return msg;
  }

  /**
   * The opt-in entries hold each message's MT pattern, so optinId must equal that pattern string
   * exactly. The opt-in SMS is sent and the new opt-in status saved.
   */
  public void recordOptin(String optinId, String optinResponse)
  {
    PaymentMessage msg = findPending(optinId, "optin");
    if (msg == null)
      return;
    msg.sendOptinMessage(optinResponse);
    SQLiteDatabase db = DatabaseHelper.getInstance(this.context.getApplicationContext()).openDatabase();
    msg.save(db);
    DatabaseHelper.getInstance(this.context).closeDatabase();
  }

  /**
   * Saves before broadcasting, so listeners see a status that is already stored; a null message
   * does nothing.
   */
  private void updateStatus(PaymentMessage msg, int status)
  {
    if (msg != null)
    {
      SQLiteDatabase db = DatabaseHelper.getInstance(this.context.getApplicationContext()).openDatabase();
      msg.setBillingStatus(status);
      msg.save(db);
      msg.broadcastStatusChange(this.context);
      DatabaseHelper.getInstance(this.context.getApplicationContext()).closeDatabase();
    }
  }

  public void markConfirmed(String confirmId)
  {
    PaymentMessage msg = findPending(confirmId, "confirm");
    // Status 2 is the value applyStatusReply sets on CONFIRMED.
    updateStatus(msg, 2);
  }

  public void markError(String errorId)
  {
    PaymentMessage msg = findPending(errorId, "error");
    // Status 3 is the value applyStatusReply sets on BILLFAIL.
    updateStatus(msg, 3);
  }

  /**
   * Clears the whole file before writing, so indexes left from an earlier, longer list cannot
   * survive past the new count.
   */
  public void rebuildQueue()
  {
    SQLiteDatabase db = DatabaseHelper.getInstance(this.context.getApplicationContext()).openDatabase();
    List list = PaymentMessage.queryPending(db);
    DatabaseHelper.getInstance(this.context.getApplicationContext()).closeDatabase();
    SharedPreferences prefs = this.context.getSharedPreferences("com.fortumo.android.PREFS_PENDING", Context.MODE_PRIVATE);
    SharedPreferences.Editor edit = prefs.edit();
    edit.clear();
    edit.putInt("count", list.size());
    for (int i = 0; i < list.size(); i++)
    {
      PaymentMessage msg = (PaymentMessage)list.get(i);
      edit.putLong("id" + i, msg.getId());
      edit.putString("confirm" + i, msg.generateCode());
      edit.putString("error" + i, msg.generateExtendedCode());
      edit.putString("optin" + i, msg.getOptinMtPattern());
      edit.putString("confirm_pattern" + i, msg.getConfirmPattern());
      edit.putString("failed_pattern" + i, msg.getFailedPattern());
    }
    PrefsUtil.applyOrCommit(edit);
  }

  /**
   * Loads each indexed row by id; a slot is null when its row no longer exists, and the array
   * length always equals the stored count.
   */
  public PaymentMessage[] loadPending()
  {
    SharedPreferences prefs = this.context.getSharedPreferences("com.fortumo.android.PREFS_PENDING", Context.MODE_PRIVATE);
    int count = prefs.getInt("count", 0);
    PaymentMessage[] msgs = new PaymentMessage[count];
    if (count > 0)
    {
      SQLiteDatabase db = DatabaseHelper.getInstance(this.context.getApplicationContext()).openDatabase();
      for (int i = 0; i < count; i++)
      {
        long id = prefs.getLong("id" + i, -1L);
        msgs[i] = PaymentMessage.findById(db, id);
      }
      DatabaseHelper.getInstance(this.context).closeDatabase();
    }
    return msgs;
  }
}
