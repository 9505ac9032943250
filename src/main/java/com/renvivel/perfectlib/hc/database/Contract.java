package com.renvivel.perfectlib.hc.database;

/**
 * The tables of the SDK's database and their columns.
 */
public final class Contract {
    private Contract() {
    }

    public static final class Sku {
        public static final String[] ALL_COLUMNS = {"SkuGUID", "Type", "Name", "LongName", "LastModified"};
        static final String CREATE = "CREATE TABLE Sku (SkuGUID TEXT PRIMARY KEY, Type TEXT NOT NULL, Name TEXT, LongName TEXT, LastModified INTEGER)";
    }

    public static final class SkuItem {
        public static final String[] ALL_COLUMNS = {"ItemGUID", "SkuGUID", "Name", "LongName", "Colors", "IsDeleted"};
        static final String CREATE = "CREATE TABLE SkuItem (ItemGUID TEXT PRIMARY KEY, SkuGUID TEXT NOT NULL, Name TEXT, LongName TEXT, Colors TEXT, IsDeleted INTEGER NOT NULL DEFAULT 0)";
    }

    public static final class ProductMapping {
        public static final String[] ALL_COLUMNS = {"SkuGUID", "SkuItemGUID", "ProductId"};
        static final String CREATE = "CREATE TABLE ProductMapping (SkuGUID TEXT NOT NULL, SkuItemGUID TEXT NOT NULL, ProductId TEXT NOT NULL, PRIMARY KEY (SkuGUID, SkuItemGUID))";
    }

    public static final class ConditionalInfo {
        public static final String[] ALL_COLUMNS = {"GUID", "Info"};
        static final String CREATE = "CREATE TABLE ConditionalInfo (GUID TEXT PRIMARY KEY, Info TEXT NOT NULL)";
    }

    public static final class SkinCare3Product {
        public static final String[] ALL_COLUMNS = {"ProductId", "Payload", "LastModified"};
        static final String CREATE = "CREATE TABLE SkinCare3Product (ProductId TEXT PRIMARY KEY, Payload TEXT NOT NULL, LastModified INTEGER)";
    }

    public static final class SkinCare3ProductRelation {
        public static final String[] ALL_COLUMNS = {"ProductId", "ReferencedId"};
        static final String CREATE = "CREATE TABLE SkinCare3ProductRelation (ProductId TEXT NOT NULL, ReferencedId TEXT NOT NULL, PRIMARY KEY (ProductId, ReferencedId))";
    }

    public static final class DownloadImage {
        public static final String[] ALL_COLUMNS = {"Url", "ReferenceId", "Type", "Path", "Size"};
        static final String CREATE = "CREATE TABLE DownloadImage (Url TEXT NOT NULL, ReferenceId TEXT NOT NULL, Type TEXT NOT NULL, Path TEXT, Size INTEGER, PRIMARY KEY (Url, ReferenceId))";
    }

    /**
     * The statements that create every table.
     */
    public static final String[] CREATE_TABLES = {Sku.CREATE, SkuItem.CREATE, ProductMapping.CREATE, ConditionalInfo.CREATE,
            SkinCare3Product.CREATE, SkinCare3ProductRelation.CREATE, DownloadImage.CREATE};
}
