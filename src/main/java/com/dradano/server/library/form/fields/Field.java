/*
 * Describes a named form field: its key, an optional title and summary, and a typed default value.
 * Resource-id constructors wrap the ids through TextString.create, and getTitle/getSummary resolve
 * the texts against a Context. The mutate methods return new instances and leave this one
 * unchanged.
 */
package com.dradano.server.library.form.fields;

import android.content.Context;

import androidx.annotation.StringRes;

import com.dradano.server.library.service.text.TextString;

public class Field<T>
{
    public final String name;
    private final TextString title;
    private final TextString summary;
    public final T defaultValue;

    public Field(String name)
    {
        this(name, null, null, null);
    }

    public Field(String name, T defaultValue)
    {
        // Passes resource id 0 for both texts, unlike Field(name), which passes null TextStrings.
        this(name, 0, 0, defaultValue);
    }

    public Field(String name, @StringRes int title, @StringRes int summary)
    {
        this(name, title, summary, null);
    }

    public Field(String name, @StringRes int title, @StringRes int summary, T defaultValue)
    {
        this(
            name,
            TextString.create(title),
            TextString.create(summary),
            defaultValue
        );
    }

    public Field(String name, TextString title, TextString summary, T defaultValue)
    {
        this.name = name;
        this.title = title;
        this.summary = summary;
        this.defaultValue = defaultValue;
    }

    public Field<T> mutate(TextString title, TextString summary)
    {
        // Keeps the name and default value and swaps only the two texts.
        return new Field<>(name, title, summary, defaultValue);
    }

    public <V> Field<V> mutate(V defaultValue)
    {
        // Keeps the name and texts but can change the type, e.g. a Field<String> can give a
        // Field<Integer> whose default is 5.
        return new Field<>(name, title, summary, defaultValue);
    }

    public String getTitle(Context context)
    {
        return TextString.get(context, title);
    }

    public String getSummary(Context context)
    {
        return TextString.get(context, summary);
    }
}
