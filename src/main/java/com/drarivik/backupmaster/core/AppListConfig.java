/*
 * Loads two lookup tables from XML assets bundled with the app: per-package types and categories
 * from apptype.xml, and per-package weights from apptop.xml or apptop_chs.xml. loadAll runs the
 * type load first, runs the weight load only if that succeeds, and records the combined outcome in
 * loaded. Both loaders walk the document with one pull parser. They collect attributes while an
 * item element is open and commit the entry when its end tag arrives, keeping the first entry seen
 * for each package name. After loading, lookups are plain map reads with no further parsing.
 */
package com.drarivik.backupmaster.core;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Xml;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class AppListConfig
{
    /**
     * Package name to weight from the weight asset; filled only by loadWeightConfig, which clears
     * it first.
     */
    private Map<String, Integer> weights;
    /**
     * Package name to its AppTypeInfo from the type asset; cleared and refilled by loadTypeConfig.
     */
    private Map<String, AppTypeInfo> appTypes;
    /**
     * True only after a loadAll call in which both assets parsed; any failed call sets it back to
     * false, so callers that check it will retry the whole load.
     */
    private boolean loaded;

    public AppListConfig()
    {
        weights = new HashMap<>();
        appTypes = new HashMap<>();
        loaded = false;
    }

    public final boolean loadAll(Context context, boolean useChineseList)
    {
        // If the type load fails, the weight load is skipped, so weights keeps whatever an earlier
        // call left in it while loaded becomes false.
        boolean result = loadTypeConfig(context);
        if (result)
            result = loadWeightConfig(context, useChineseList);
        loaded = result;
        return result;
    }

    public final boolean isLoaded()
    {
        return this.loaded;
    }

    // Reads package weights from the apptop asset; data and item tags must follow an application tag.
    private boolean loadWeightConfig(Context context, boolean useChineseList)
    {
        this.weights.clear();
        AssetManager assetManager = context.getAssets();
        InputStream stream;
        try
        {
            // The flag picks which of the two weight lists is read; the other file is not opened.
            if (useChineseList)
                stream = assetManager.open("apptop_chs.xml");
            else
                stream = assetManager.open("apptop.xml");
        }
        catch (IOException e)
        {
            e.printStackTrace();
            stream = null;
        }
        // A missing asset ends the load with false before any parsing, leaving weights empty
        // because it was cleared above.
        if (stream == null)
            return false;
        XmlPullParser parser = Xml.newPullParser();
        boolean result;
        try
        {
            parser.setInput(stream, "UTF-8");
            int eventType = parser.getEventType();
            // Set by the first application start tag and never reset, so it only rejects data or
            // item tags that appear before any application tag.
            boolean inApplication = false;
            String packageName = "";
            // Per-item accumulators. -1 is the same value getWeight returns for unknown packages,
            // so an item without a usable weight attribute looks the same as an unlisted one.
            int weight = -1;
            for (; eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next())
            {
                switch (eventType)
                {
                case XmlPullParser.START_TAG:
                    if ("application".equals(parser.getName()))
                    {
                        inApplication = true;
                    }
                    else if ("data".equals(parser.getName()))
                    {
                        // No item can have been committed yet, because an item start tag before
                        // application also ends the load, so weights is left empty on this path.
                        if (!inApplication)
                        {
                            stream.close();
                            return false;
                        }
                    }
                    else if ("item".equals(parser.getName()))
                    {
                        if (!inApplication)
                        {
                            stream.close();
                            return false;
                        }
                        int count = parser.getAttributeCount();
                        for (int n = 0; n < count; n++)
                        {
                            String name = parser.getAttributeName(n);
                            String value = parser.getAttributeValue(n);
                            if ("pname".equals(name))
                            {
                                packageName = value;
                            }
                            else if ("weight".equals(name))
                            {
                                // For example, weight="abc" leaves weight at -1 from the last
                                // reset, so the package is stored as if it had no weight.
                                try
                                {
                                    weight = Integer.parseInt(value);
                                }
                                catch (NumberFormatException e)
                                {
                                    // an invalid weight keeps the previous value
                                }
                            }
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if ("item".equals(parser.getName()))
                    {
                        // The first item for a package wins, and a later duplicate with another
                        // weight is ignored. An item without a pname attribute is stored under the
                        // empty-string key.
                        if (!this.weights.containsKey(packageName))
                            this.weights.put(packageName, weight);
                        // Resetting here keeps one item's attributes from carrying over into the
                        // next.
                        packageName = "";
                        weight = -1;
                    }
                    break;
                default:
                    break;
                }
            }
            // Reached only when the parser got to END_DOCUMENT without an exception.
            result = true;
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
            result = false;
        }
        catch (XmlPullParserException e)
        {
            e.printStackTrace();
            result = false;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            result = false;
        }
        // The stream is closed on both the success and the parse-failure paths; a failed close is
        // only logged and does not change the result.
        try
        {
            stream.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return result;
    }

    public final int getWeight(String packageName)
    {
        Integer weight = this.weights.get(packageName);
        if (weight != null)
            return weight.intValue();
        // -1 covers both unlisted packages and listed ones without a valid weight;
        // listInstalledApps in BackupStatistics uses it to drop system apps.
        return -1;
    }

    // Reads package types and classes from the apptype asset; data and item tags must follow an application tag.
    private boolean loadTypeConfig(Context context)
    {
        // Stays false unless the parse loop completes, so each catch below only has to log.
        boolean result = false;
        this.appTypes.clear();
        AssetManager assetManager = context.getAssets();
        InputStream stream;
        try
        {
            stream = assetManager.open("apptype.xml");
        }
        catch (IOException e)
        {
            e.printStackTrace();
            stream = null;
        }
        if (stream == null)
            return false;
        XmlPullParser parser = Xml.newPullParser();
        try
        {
            parser.setInput(stream, "UTF-8");
            int eventType = parser.getEventType();
            boolean inApplication = false;
            AppTypeInfo info = null;
            for (; eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next())
            {
                switch (eventType)
                {
                case XmlPullParser.START_TAG:
                    if ("application".equals(parser.getName()))
                    {
                        inApplication = true;
                    }
                    else if ("data".equals(parser.getName()))
                    {
                        if (!inApplication)
                        {
                            stream.close();
                            return false;
                        }
                    }
                    else if ("item".equals(parser.getName()))
                    {
                        if (!inApplication)
                        {
                            stream.close();
                            return false;
                        }
                        // Each item gets a fresh AppTypeInfo starting at type 1 and category 1, so
                        // missing or non-numeric class and type attributes keep those values.
                        info = new AppTypeInfo();
                        int count = parser.getAttributeCount();
                        for (int n = 0; n < count; n++)
                        {
                            String name = parser.getAttributeName(n);
                            String value = parser.getAttributeValue(n);
                            if ("pname".equals(name))
                            {
                                info.packageName = value;
                            }
                            else if ("class".equals(name))
                            {
                                try
                                {
                                    info.category = Integer.parseInt(value);
                                }
                                catch (NumberFormatException e)
                                {
                                    // an invalid value keeps the default
                                }
                            }
                            else if ("type".equals(name))
                            {
                                try
                                {
                                    info.type = Integer.parseInt(value);
                                }
                                catch (NumberFormatException e)
                                {
                                    // an invalid value keeps the default
                                }
                            }
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if ("item".equals(parser.getName()))
                    {
                        // As with weights, the first entry for a package wins; info is then
                        // cleared so the next item starts with a new object.
                        if (!this.appTypes.containsKey(info.packageName))
                            this.appTypes.put(info.packageName, info);
                        info = null;
                    }
                    break;
                default:
                    break;
                }
            }
            result = true;
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (XmlPullParserException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        try
        {
            stream.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return result;
    }

    public final AppTypeInfo getType(String packageName)
    {
        // Returns null for packages absent from the type asset or when no load has succeeded.
        return this.appTypes.get(packageName);
    }
}
