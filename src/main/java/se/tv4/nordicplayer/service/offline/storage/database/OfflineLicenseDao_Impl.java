/*
 * Stores, updates and reads offline playback license rows in the SQLite table OfflineLicense
 * through Room. The constructor builds one insert adapter, one delete-by-entity adapter and three
 * reusable statements, all bound to the same database. Each write method runs its statement inside
 * its own transaction. Each read method opens a cursor, maps the four columns of each row into an
 * OfflineLicense and then closes the cursor. Rows are looked up and deleted by asset_id, and their
 * two long columns are compared with one cutoff that the caller passes in to find entries that are
 * no longer valid.
 */
package se.tv4.nordicplayer.service.offline.storage.database;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class OfflineLicenseDao_Impl implements OfflineLicenseDao {
  // Database that every adapter and statement below is bound to, and the source of the
  // transactions each method opens.
  private final RoomDatabase __db;

  // Turns an OfflineLicense into one INSERT OR REPLACE row and is used only by save.
  private final EntityInsertionAdapter<OfflineLicense> __insertionAdapterOfOfflineLicense;

  // Deletes the row whose asset_id matches the given entity and is used only by
  // delete(OfflineLicense).
  private final EntityDeletionOrUpdateAdapter<OfflineLicense> __deletionAdapterOfOfflineLicense;

  // Compiled once and reused through acquire and release, so repeated updates do not prepare the
  // SQL again.
  private final SharedSQLiteStatement __preparedStmtOfUpdatePlayableUntil;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public OfflineLicenseDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfOfflineLicense = new EntityInsertionAdapter<OfflineLicense>(__db) {
      @Override
      protected String createQuery() {
        // OR REPLACE means that a new row clashing with an existing row's unique or primary key
        // replaces that row, so save also serves as an update.
        return "INSERT OR REPLACE INTO `OfflineLicense` (`asset_id`,`playable_until`,`drm_license`,`drm_valid_to`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, OfflineLicense value) {
        // Placeholders are numbered from 1 in the same order as the column list above: asset_id,
        // playable_until, drm_license, drm_valid_to.
        stmt.bindString(1, value.getAssetId());
        stmt.bindLong(2, value.getPlayableUntil());
        // drm_license may be null, and it is stored as SQL NULL. The readers below turn it back
        // into a null array, so a license saved without DRM data comes back without it.
        if (value.getDrmLicense() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindBlob(3, value.getDrmLicense());
        }
        stmt.bindLong(4, value.getDrmValidTo());
      }
    };
    this.__deletionAdapterOfOfflineLicense = new EntityDeletionOrUpdateAdapter<OfflineLicense>(__db) {
      @Override
      protected String createQuery() {
        return "DELETE FROM `OfflineLicense` WHERE `asset_id` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, OfflineLicense value) {
        stmt.bindString(1, value.getAssetId());
      }
    };
    this.__preparedStmtOfUpdatePlayableUntil = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE offlinelicense SET playable_until = ? WHERE asset_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // SQLite matches table and column names without regard to case, so offlinelicense and
        // asset_Id refer to the same table and column as `OfflineLicense` and asset_id above.
        final String _query = "DELETE FROM offlinelicense WHERE asset_Id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Has no WHERE clause, so it empties the whole table.
        final String _query = "DELETE FROM offlinelicense";
        return _query;
      }
    };
  }

  @Override
  public void save(OfflineLicense offlineAsset) {
    __db.assertNotSuspendingTransaction();
    // If the insert throws, setTransactionSuccessful is skipped and endTransaction in the finally
    // block rolls the write back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfOfflineLicense.insert(offlineAsset);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(OfflineLicense offlineAsset) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Looks up only the asset_id of the entity. The other fields have no effect on which row is
      // deleted.
      __deletionAdapterOfOfflineLicense.handle(offlineAsset);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updatePlayableUntil(String assetId, long playableUntil) {
    __db.assertNotSuspendingTransaction();
    // The shared statement must go back through release in the outer finally block, even when the
    // update throws, so that later calls can reuse it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdatePlayableUntil.acquire();
    int _argIndex = 1;
    // The values go to the placeholders in SQL order: index 1 is the new playable_until and index
    // 2 is the asset_id that picks the row.
    _stmt.bindLong(_argIndex, playableUntil);
    _argIndex = 2;
    _stmt.bindString(_argIndex, assetId);
    try {
      __db.beginTransaction();
      try {
        // When no row has this asset_id, nothing changes and no error is raised.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfUpdatePlayableUntil.release(_stmt);
    }
  }

  @Override
  public void delete(String assetId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    int _argIndex = 1;
    _stmt.bindString(_argIndex, assetId);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    // Binds nothing, because the DELETE takes no parameters.
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<OfflineLicense> getAll() {
    final String _sql = "SELECT * FROM offlinelicense";
    // The query is borrowed from Room's shared pool with room for zero bind arguments and is
    // returned by _statement.release() in the finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The false flag keeps the live cursor instead of copying it, and null means the query has no
    // cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are found once before the loop. A missing column throws at once instead
      // of producing wrong values.
      final int _cursorIndexOfAssetId = CursorUtil.getColumnIndexOrThrow(_cursor, "asset_id");
      final int _cursorIndexOfPlayableUntil = CursorUtil.getColumnIndexOrThrow(_cursor, "playable_until");
      final int _cursorIndexOfDrmLicense = CursorUtil.getColumnIndexOrThrow(_cursor, "drm_license");
      final int _cursorIndexOfDrmValidTo = CursorUtil.getColumnIndexOrThrow(_cursor, "drm_valid_to");
      // Uses the row count only as the starting capacity, so an empty table gives an empty list,
      // not null.
      final List<OfflineLicense> _result = new ArrayList<OfflineLicense>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final OfflineLicense _item;
        final String _tmpAssetId;
        _tmpAssetId = _cursor.getString(_cursorIndexOfAssetId);
        final long _tmpPlayableUntil;
        _tmpPlayableUntil = _cursor.getLong(_cursorIndexOfPlayableUntil);
        final byte[] _tmpDrmLicense;
        // Checks for NULL first, so a stored NULL becomes a null array instead of being read as a
        // blob.
        if (_cursor.isNull(_cursorIndexOfDrmLicense)) {
          _tmpDrmLicense = null;
        } else {
          _tmpDrmLicense = _cursor.getBlob(_cursorIndexOfDrmLicense);
        }
        final long _tmpDrmValidTo;
        _tmpDrmValidTo = _cursor.getLong(_cursorIndexOfDrmValidTo);
        _item = new OfflineLicense(_tmpAssetId,_tmpPlayableUntil,_tmpDrmLicense,_tmpDrmValidTo);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public OfflineLicense getByAssetId(String assetId) {
    final String _sql = "SELECT * FROM offlinelicense WHERE asset_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The only placeholder, asset_id, is bound at index 1.
    _statement.bindString(_argIndex, assetId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfAssetId = CursorUtil.getColumnIndexOrThrow(_cursor, "asset_id");
      final int _cursorIndexOfPlayableUntil = CursorUtil.getColumnIndexOrThrow(_cursor, "playable_until");
      final int _cursorIndexOfDrmLicense = CursorUtil.getColumnIndexOrThrow(_cursor, "drm_license");
      final int _cursorIndexOfDrmValidTo = CursorUtil.getColumnIndexOrThrow(_cursor, "drm_valid_to");
      final OfflineLicense _result;
      // Reads only the first matching row, and any further rows are ignored.
      if(_cursor.moveToFirst()) {
        final String _tmpAssetId;
        _tmpAssetId = _cursor.getString(_cursorIndexOfAssetId);
        final long _tmpPlayableUntil;
        _tmpPlayableUntil = _cursor.getLong(_cursorIndexOfPlayableUntil);
        final byte[] _tmpDrmLicense;
        if (_cursor.isNull(_cursorIndexOfDrmLicense)) {
          _tmpDrmLicense = null;
        } else {
          _tmpDrmLicense = _cursor.getBlob(_cursorIndexOfDrmLicense);
        }
        final long _tmpDrmValidTo;
        _tmpDrmValidTo = _cursor.getLong(_cursorIndexOfDrmValidTo);
        _result = new OfflineLicense(_tmpAssetId,_tmpPlayableUntil,_tmpDrmLicense,_tmpDrmValidTo);
      } else {
        // No matching row gives null instead of an exception, so callers must check for null.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<OfflineLicense> getInValidItems(long expiredDateTime) {
    // A row matches when either timestamp is strictly below the cutoff. With a cutoff of 1000, a
    // row with playable_until 1200 and drm_valid_to 900 is returned, while a row with both values
    // at exactly 1000 is not.
    final String _sql = "SELECT * FROM offlinelicense WHERE playable_until < ? or drm_valid_to < ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, expiredDateTime);
    _argIndex = 2;
    // Binds the same cutoff to the second placeholder, so both columns are tested against one
    // value.
    _statement.bindLong(_argIndex, expiredDateTime);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfAssetId = CursorUtil.getColumnIndexOrThrow(_cursor, "asset_id");
      final int _cursorIndexOfPlayableUntil = CursorUtil.getColumnIndexOrThrow(_cursor, "playable_until");
      final int _cursorIndexOfDrmLicense = CursorUtil.getColumnIndexOrThrow(_cursor, "drm_license");
      final int _cursorIndexOfDrmValidTo = CursorUtil.getColumnIndexOrThrow(_cursor, "drm_valid_to");
      // When nothing has expired, the loop never runs and an empty list is returned.
      final List<OfflineLicense> _result = new ArrayList<OfflineLicense>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final OfflineLicense _item;
        final String _tmpAssetId;
        _tmpAssetId = _cursor.getString(_cursorIndexOfAssetId);
        final long _tmpPlayableUntil;
        _tmpPlayableUntil = _cursor.getLong(_cursorIndexOfPlayableUntil);
        final byte[] _tmpDrmLicense;
        if (_cursor.isNull(_cursorIndexOfDrmLicense)) {
          _tmpDrmLicense = null;
        } else {
          _tmpDrmLicense = _cursor.getBlob(_cursorIndexOfDrmLicense);
        }
        final long _tmpDrmValidTo;
        _tmpDrmValidTo = _cursor.getLong(_cursorIndexOfDrmValidTo);
        _item = new OfflineLicense(_tmpAssetId,_tmpPlayableUntil,_tmpDrmLicense,_tmpDrmValidTo);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns an empty list because every column maps straight to a String, long or byte array, so
  // this DAO needs no type converters.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
