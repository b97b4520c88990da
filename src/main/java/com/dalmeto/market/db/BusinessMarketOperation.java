/*
 * Reads and writes market category metadata and content rows through BusinessMarketHelper. Each
 * public method holds a class-wide lock, opens the writable database into the shared mDb field,
 * does its work, then closes the database in a finally block. The private helpers use mDb directly
 * and do not lock or open anything, so they are only valid inside a public method, between opening
 * and closing. addCategoryAndFodders writes a category row and replaces that type's content rows
 * in one transaction. addFodders only appends rows.
 */
package com.dalmeto.market.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalmeto.market.model.CategoryInfoBean;
import com.dalmeto.market.model.ListInfoBean;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BusinessMarketOperation {
    
    private static final DalmeToLogger LOGGER = DalmeToLoggerFactory.getDalmeToLogger(
            BusinessMarketOperation.class);

    /**
     * The field is static, so one monitor serializes every public method across all instances.
     * That matters because they all assign and close the same kind of shared mDb handle. The
     * zero-length array is used only as the lock object.
     */
    private static final byte[] mWriteLock = new byte[0];
    
    private BusinessMarketHelper mHelper;
    
    /**
     * Assigned by each public method and read by the private helpers; after closeDB it still
     * refers to the closed database until the next public call reassigns it.
     */
    private SQLiteDatabase mDb;
    
    public BusinessMarketOperation(Context mCtx) {
        mHelper = new BusinessMarketHelper(mCtx);
    }
    
    /**
     * 获得分类信息
     * @param categoryId
     *            分类ID
     * @return 分类信息，不存在或出错时为null
     */
    public CategoryInfoBean getCategoryInfo(String categoryId) {
        synchronized (mWriteLock) {
            LOGGER.d("从数据库中获得" + categoryId + "分类信息");
            Cursor cursor = null;
            CategoryInfoBean cateInfo = null;
            try {
                mDb = mHelper.getWritableDatabase();
                // String.valueOf on a null ID yields the text "null", so the query then matches
                // nothing unless a row was stored with that text.
                cursor = mDb.rawQuery("select * from " + BusinessMarketColumns.TABLE_CATEGORY
                        + " where " + BusinessMarketColumns.CATEGORY_ID
                        + "=?"
                        , new String[]{String.valueOf(categoryId)});
                // Because category_id is the primary key, at most one row comes back, and only the
                // first row is read.
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    cateInfo = new CategoryInfoBean();
                    cateInfo.setmCategoryId(cursor.getString(cursor.getColumnIndex(
                            BusinessMarketColumns.CATEGORY_ID)));
                    cateInfo.setmTimeout(cursor.getLong(cursor.getColumnIndex(
                            BusinessMarketColumns.TIMEOUT)));
                    cateInfo.setmTotalCount(cursor.getInt(cursor.getColumnIndex(
                            BusinessMarketColumns.TOTAL_COUNT)));
                }
            } catch (Exception e) {
                // A failure returns null, the same as "not found", so callers cannot tell the two
                // cases apart.
                cateInfo = null;
                LOGGER.e("从数据库中获得" + categoryId + "分类信息出错");
            } finally {
                if (cursor != null && !cursor.isClosed()){
                    cursor.close();
                }
                // The database is closed after every call; the next call reopens it through the
                // helper.
                closeDB();
            }
            return cateInfo;

        }
    }
    
    /**
     * 更新分类表
     * @param categoryInfo
     *            分类信息
     * @return 更新的条数，0：更新失败
     */
    private int updateCategoryInfo(CategoryInfoBean categoryInfo) {
        LOGGER.d("从数据库中更新" + categoryInfo.getmCategoryId() + "分类信息");
        int result = 0;
        try {
            ContentValues cv = new ContentValues();
            cv.put(BusinessMarketColumns.TIMEOUT,
                    categoryInfo.getmTimeout());
            cv.put(BusinessMarketColumns.TOTAL_COUNT,
                    categoryInfo.getmTotalCount());
            
            // Only timeout and totalcount change. The result is the number of rows matched, so an
            // unknown category ID gives 0, and so does an exception; the caller treats 0 as
            // failure.
            result = mDb.update(BusinessMarketColumns.TABLE_CATEGORY, cv,
                    BusinessMarketColumns.CATEGORY_ID + " = ?",
                    new String[]{categoryInfo.getmCategoryId()});
        } catch (Exception e) {
            LOGGER.e("从数据库中更新" + categoryInfo.getmCategoryId() + "分类信息出错");
        }
        return result;
    }
    
    /**
     * 增加分类表
     * @param categoryInfo
     *            分类信息
     * @return 是否增加成功
     */
    private boolean addCategoryInfo(CategoryInfoBean categoryInfo) {
        LOGGER.d("从数据库中增加" + categoryInfo.getmCategoryId() + "分类信息");
        boolean result = true;
        try {
            // A category ID that already exists breaks the primary key. execSQL then throws, and
            // the catch turns this into false.
            String insertSql = "INSERT INTO " + BusinessMarketColumns.TABLE_CATEGORY + "("
                    + BusinessMarketColumns.CATEGORY_ID + ","
                    + BusinessMarketColumns.TIMEOUT + ","
                    + BusinessMarketColumns.TOTAL_COUNT 
                    + ") VALUES(?, ?, ?)";
            LOGGER.d(insertSql);
            mDb.execSQL(insertSql, new Object[]{categoryInfo.getmCategoryId(),
                    categoryInfo.getmTimeout(),
                    categoryInfo.getmTotalCount()});
        } catch (Exception e) {
            result = false;
            LOGGER.e("从数据库中增加" + categoryInfo.getmCategoryId() + "分类信息出错");
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * 获得指定分类下所有内容信息
     * @param typeId
     *            类型ID
     * @param getAllData
     *            false时最多取8条
     * @return 该类型下所有内容信息列表
     */
    public List<ListInfoBean> getAllCategoryData(String typeId, boolean getAllData) {
        synchronized (mWriteLock) {
            mDb = mHelper.getWritableDatabase();
            LOGGER.d("从数据库中获得" + typeId + "所有素材");
            StringBuffer selSql = new StringBuffer("select * from ");
            selSql.append(BusinessMarketColumns.TABLE_FODDERS).append(" where ");
            selSql.append(BusinessMarketColumns.TYPE_ID).append("=?");
            // There is no ORDER BY, so which 8 rows come back when the limit is applied is up to
            // SQLite.
            if(!getAllData) {
                selSql.append(" limit 8 ");
            }            
            LOGGER.d(selSql.toString());
            
            Cursor cursor = null;
            List<ListInfoBean> results 
                = Collections.synchronizedList(new ArrayList<ListInfoBean>());
            try {
                // The cursor starts before the first row, so the moveToNext loop visits every row,
                // including the first.
                cursor = mDb.rawQuery(selSql.toString(), new String[]{String.valueOf(typeId)});
                if (cursor != null && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        ListInfoBean model = new ListInfoBean();
                        model.setmContentCode(cursor.getString(cursor.getColumnIndex(
                                BusinessMarketColumns.CONTENT_ID)));
                        model.setmContName(cursor.getString(cursor.getColumnIndex(
                                BusinessMarketColumns.CONTENT_NAME)));
                        model.setmIconPath(cursor.getString(cursor.getColumnIndex(
                                BusinessMarketColumns.ICON_URL)));
                        model.setmDownnum(cursor.getString(cursor.getColumnIndex(
                                BusinessMarketColumns.DOWN_TIMES)));
                        model.setmSubCategory(cursor.getString(cursor.getColumnIndex(
                                BusinessMarketColumns.SUBCATEGORY)));
                        results.add(model);
                    }
                }
            } catch (Exception e) {
                // On an error the list already filled is returned rather than null. When there are
                // no matches the result is an empty list.
                e.printStackTrace();
                LOGGER.e("从数据库中获得" + typeId + "所有素材出错");                
            } finally {
                if (cursor != null && !cursor.isClosed()){
                    cursor.close();
                }
                closeDB();
            }
            return results;
        }
    }
    
    /**
     * 删除所有分类数据
     * @param typeId
     * @return 删除的条数
     */
    private int deleteAllCategoryData(String typeId) {
        LOGGER.d("删除" + typeId + "所有素材");
        // There is no try block here, so an exception goes up to the caller, whose catch leaves
        // the transaction unmarked.
        int result = mDb.delete(BusinessMarketColumns.TABLE_FODDERS,
                BusinessMarketColumns.TYPE_ID + " = ?", 
                new String[] {typeId});
        LOGGER.d("删除" + typeId + result + "条数据");
        return result;
    }
    
    /**
     * 插入分类数据
     * @param typeId
     * @param categoryList
     */
    private void addCategoryData(String typeId, final List<ListInfoBean> categoryList) {
        LOGGER.d("增加" + typeId + "分类数据");
        String insertSql = "INSERT INTO " + BusinessMarketColumns.TABLE_FODDERS + "("
                + BusinessMarketColumns.TYPE_ID + ","
                + BusinessMarketColumns.CONTENT_ID + ","
                + BusinessMarketColumns.CONTENT_NAME + ","
                + BusinessMarketColumns.ICON_URL + ","
                + BusinessMarketColumns.DOWN_TIMES + ","
                + BusinessMarketColumns.SUBCATEGORY
                + ") VALUES(?, ?, ?, ?, ?, ?)";
        LOGGER.d(insertSql);
        
        // Each item is a separate INSERT. An exception on any row propagates, so none of the batch
        // is committed.
        for (ListInfoBean model : categoryList) {
            mDb.execSQL(insertSql, new Object[]{
                    typeId,
                    model.getmContentCode(),
                    model.getmContName(),
                    model.getmIconPath(),
                    model.getmDownnum(),
                    model.getmSubCategory()
            });
        }
        LOGGER.d("插入" + typeId + categoryList.size() + "条数据");
    }
    
    /**
     * 在同一事务中增加分类信息和插入分类数据
     * @param categoryInfo
     *            分类信息
     * @param typeId
     *            类型ID
     * @param categoryList
     *            分类数据
     * @param isUpdate
     *            true：更新分类表 false：新增分类表
     * @return 是否成功
     */
    public boolean addCategoryAndFodders(
            CategoryInfoBean categoryInfo, String typeId, List<ListInfoBean> categoryList, boolean isUpdate) {
        synchronized (mWriteLock) {
            boolean result = false;
            try {
                mDb = mHelper.getWritableDatabase();
                
                mDb.beginTransaction();
                // The || short-circuits, so only the branch chosen by isUpdate runs. For example,
                // with isUpdate true and no stored row, the update returns 0: the fodders are left
                // untouched and the method returns false.
                if ((isUpdate && updateCategoryInfo(categoryInfo) != 0) 
                        || (!isUpdate && addCategoryInfo(categoryInfo))) {
                    // Old rows for the type are deleted before the insert, so the new list
                    // replaces the cached rows instead of being appended.
                    deleteAllCategoryData(typeId);
                    addCategoryData(typeId, categoryList);
                    result = true;
                    mDb.setTransactionSuccessful();

                }
            } catch (Exception e) {
                result = false;
                e.printStackTrace();
            } finally {
                // If setTransactionSuccessful was not reached, endTransaction rolls back any
                // delete or insert that has already run.
                if (mDb != null && mDb.isOpen() && mDb.inTransaction()) {
                    mDb.endTransaction();
                }
                closeDB();
            }
            return result;
        }
    }
    
    /**
     * 增加分类数据
     * @param typeId
     *            类型ID
     * @param categoryList
     *            分类数据
     * @return false：插入失败
     */
    public boolean addFodders(String typeId, List<ListInfoBean> categoryList) {
        synchronized (mWriteLock) {
            // Unlike addCategoryAndFodders, this neither deletes existing rows nor touches the
            // category table, so repeated calls add duplicate rows.
            boolean result = true;
            try {
                mDb = mHelper.getWritableDatabase();
                
                mDb.beginTransaction();
                
                addCategoryData(typeId, categoryList);
                mDb.setTransactionSuccessful();

            } catch (Exception e) {
                result = false;
                e.printStackTrace();
            } finally {
                if (mDb != null && mDb.isOpen() && mDb.inTransaction()) {
                    mDb.endTransaction();
                }
                closeDB();
            }
            return result;
        }
    }
    
    /**
     * 关闭数据库，非空表示有打开的数据库时关闭
     */
    public void closeDB() {
        LOGGER.d("数据库关闭");
        // The null check only covers a call made before any method has opened the database.
        if (mDb != null) {
            mDb.close();
        }
    }
}
