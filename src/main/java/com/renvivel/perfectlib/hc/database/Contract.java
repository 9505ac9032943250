/*
 * Holds the database schema as string constants. Each nested class pairs a package-private CREATE
 * statement with the public column list that data-access code queries with. CREATE_TABLES gathers
 * the nine nested classes' statements, followed by the twelve template statements. YMKDatabase
 * runs them in that array order, inside onCreate, when the database file is first made. Because
 * onUpgrade there is empty at VERSION 1, changing a statement here reaches only new installs
 * unless the version and an upgrade path change with it.
 */
package com.renvivel.perfectlib.hc.database;

/**
 * The tables of the SDK's database and their columns.
 */
public final class Contract {
    /**
     * Holds only constants, so it is never instantiated.
     */
    private Contract() {
    }

    /**
     * SkuGUID is the primary key, so an insert with a replace conflict policy swaps out the whole
     * row that has the same guid.
     */
    public static final class Sku {
        /**
         * Lists the columns in the same order as the CREATE statement. The array is public and
         * mutable, and every caller shares it.
         */
        public static final String[] ALL_COLUMNS = {"SkuGUID", "Type", "Name", "LongName", "LastModified"};
        static final String CREATE = "CREATE TABLE Sku (SkuGUID TEXT PRIMARY KEY, Type TEXT NOT NULL, Name TEXT, LongName TEXT, LastModified INTEGER)";
    }

    /**
     * IsDeleted defaults to 0 when an insert leaves it out. Type-less rows are not possible in
     * Sku, but here only SkuGUID is required besides the key.
     */
    public static final class SkuItem {
        public static final String[] ALL_COLUMNS = {"ItemGUID", "SkuGUID", "Name", "LongName", "Colors", "IsDeleted"};
        static final String CREATE = "CREATE TABLE SkuItem (ItemGUID TEXT PRIMARY KEY, SkuGUID TEXT NOT NULL, Name TEXT, LongName TEXT, Colors TEXT, IsDeleted INTEGER NOT NULL DEFAULT 0)";
    }

    /**
     * The composite key allows one product id per item of a SKU. Inserting the same (SkuGUID,
     * SkuItemGUID) pair again conflicts, and under a replace policy it overwrites the old product
     * id.
     */
    public static final class ProductMapping {
        public static final String[] ALL_COLUMNS = {"SkuGUID", "SkuItemGUID", "ProductId"};
        static final String CREATE = "CREATE TABLE ProductMapping (SkuGUID TEXT NOT NULL, SkuItemGUID TEXT NOT NULL, ProductId TEXT NOT NULL, PRIMARY KEY (SkuGUID, SkuItemGUID))";
    }

    /**
     * Info is required, so an insert without it fails the NOT NULL constraint.
     */
    public static final class ConditionalInfo {
        public static final String[] ALL_COLUMNS = {"GUID", "Info"};
        static final String CREATE = "CREATE TABLE ConditionalInfo (GUID TEXT PRIMARY KEY, Info TEXT NOT NULL)";
    }

    /**
     * Payload must be present, while LastModified may be null.
     */
    public static final class SkinCare3Product {
        public static final String[] ALL_COLUMNS = {"ProductId", "Payload", "LastModified"};
        static final String CREATE = "CREATE TABLE SkinCare3Product (ProductId TEXT PRIMARY KEY, Payload TEXT NOT NULL, LastModified INTEGER)";
    }

    /**
     * Both columns form the key, so a product never lists the same referenced id twice.
     */
    public static final class SkinCare3ProductRelation {
        public static final String[] ALL_COLUMNS = {"ProductId", "ReferencedId"};
        static final String CREATE = "CREATE TABLE SkinCare3ProductRelation (ProductId TEXT NOT NULL, ReferencedId TEXT NOT NULL, PRIMARY KEY (ProductId, ReferencedId))";
    }

    /**
     * The key is (Url, ReferenceId), so one URL can appear once per referencing record. Path and
     * Size stay null until the file is downloaded.
     */
    public static final class DownloadImage {
        /**
         * DownloadImageDao reads these columns by name, so a rename here must also be made there.
         */
        public static final String[] ALL_COLUMNS = {"Url", "ReferenceId", "Type", "Path", "Size"};
        static final String CREATE = "CREATE TABLE DownloadImage (Url TEXT NOT NULL, ReferenceId TEXT NOT NULL, Type TEXT NOT NULL, Path TEXT, Size INTEGER, PRIMARY KEY (Url, ReferenceId))";
    }

    /**
     * Ext4 defaults to the text 'false', not to 0, so readers must compare it as a string.
     */
    public static final class PaletteInfo {
        static final String CREATE = "CREATE TABLE PaletteInfo (GUID TEXT PRIMARY KEY, ColorSetGUID TEXT, ColorCount INTEGER, Name TEXT, Thumbnail TEXT, Source TEXT, Version REAL, isNew INTEGER, SkuGUID TEXT, Ext1 TEXT, Ext2 TEXT, Ext3 TEXT, Ext4 TEXT NOT NULL DEFAULT 'false', ExtraData TEXT)";

        /**
         * Builds a new array on each call, so a caller may change it without affecting anyone
         * else. The order matches the CREATE statement.
         */
        public static String[] getAllColumns() {
            return new String[]{"GUID", "ColorSetGUID", "ColorCount", "Name", "Thumbnail", "Source", "Version", "isNew", "SkuGUID", "Ext1", "Ext2", "Ext3", "Ext4", "ExtraData"};
        }
    }

    /**
     * Each Id has exactly one ReferencedIds value, all of it held in one text column.
     */
    public static final class ReferenceElementInfo {
        static final String CREATE = "CREATE TABLE ReferenceElementInfo (Id TEXT PRIMARY KEY, ReferencedIds TEXT NOT NULL)";

        /**
         * Returns a new array on each call, like PaletteInfo.getAllColumns.
         */
        public static String[] getAllColumns() {
            return new String[]{"Id", "ReferencedIds"};
        }
    }

    /**
     * The makeup template's rows: colors by color set, effects, patterns of palettes, palette
     * dependencies (texture and color data) and the shapes of palettes; the hair care products;
     * the downloaded makeups (looks); the tags and the SKUs they show; the SKUs the app offers
     * (its product mask).
     */
    static final String[] TEMPLATE_TABLES = {
            "CREATE TABLE ColorInfo (SetGUID TEXT NOT NULL, Type TEXT, Color TEXT, Intensity TEXT, Source TEXT, ExtraData TEXT, SkuItemGUID TEXT, Ext1 TEXT)",
            "CREATE TABLE EffectInfo (GUID TEXT PRIMARY KEY, LookGUID TEXT, PatternGUID TEXT, Type TEXT, ColorSetGUID TEXT, ColorCount TEXT, Intensities TEXT, EffectOrder TEXT, ExtraData TEXT, StyleGUID TEXT)",
            "CREATE TABLE PatternInfo (PatternGUID TEXT NOT NULL, PaletteGUID TEXT, ColorIndex TEXT, Source TEXT, ColorCount INTEGER, ColorIntensities TEXT, Ext1 TEXT, Ext2 TEXT, Ext4 TEXT)",
            "CREATE TABLE PaletteDependency (PaletteGUID TEXT NOT NULL, TextureType TEXT, ColorData TEXT)",
            "CREATE TABLE PaletteShapeInfo (_id INTEGER PRIMARY KEY AUTOINCREMENT, palette_guid TEXT NOT NULL, shape_guid TEXT NOT NULL, UNIQUE (palette_guid, shape_guid))",
            "CREATE TABLE HairCareProduct (GUID TEXT PRIMARY KEY, LastModified INTEGER, Payload TEXT NOT NULL)",
            "CREATE TABLE MakeupInfo (GUID TEXT PRIMARY KEY, MappedLookGUID TEXT, LookType TEXT, LastModified INTEGER, Descriptor TEXT, ProcessInfo TEXT)",
            "CREATE TABLE GenericTagGroup (CategoryId TEXT NOT NULL, Id INTEGER NOT NULL, Name TEXT, Detail TEXT, PRIMARY KEY (CategoryId, Id))",
            "CREATE TABLE GenericTagImage (CategoryId TEXT NOT NULL, Id INTEGER NOT NULL, GroupId INTEGER, Name TEXT, Url TEXT, PRIMARY KEY (CategoryId, Id))",
            "CREATE TABLE GenericTagSku (CategoryId TEXT NOT NULL, SubType TEXT, TagId INTEGER NOT NULL, SkuGUID TEXT NOT NULL, Recommended INTEGER, PRIMARY KEY (CategoryId, TagId, SkuGUID))",
            "CREATE TABLE SelectiveProduct (SkuGUID TEXT PRIMARY KEY)",
            "CREATE TABLE IdUsage (Id TEXT PRIMARY KEY, Type TEXT, LastUsed INTEGER)"};

    /**
     * The statements that create every table.
     */
    public static final String[] CREATE_TABLES = {Sku.CREATE, SkuItem.CREATE, ProductMapping.CREATE, ConditionalInfo.CREATE,
            SkinCare3Product.CREATE, SkinCare3ProductRelation.CREATE, DownloadImage.CREATE, PaletteInfo.CREATE, ReferenceElementInfo.CREATE,
            TEMPLATE_TABLES[0], TEMPLATE_TABLES[1], TEMPLATE_TABLES[2], TEMPLATE_TABLES[3], TEMPLATE_TABLES[4], TEMPLATE_TABLES[5], TEMPLATE_TABLES[6],
            TEMPLATE_TABLES[7], TEMPLATE_TABLES[8], TEMPLATE_TABLES[9], TEMPLATE_TABLES[10], TEMPLATE_TABLES[11]};
}
