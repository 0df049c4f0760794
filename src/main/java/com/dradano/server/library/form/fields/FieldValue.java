/*
 * Holds a selectable value with an integer id and a display title. The title is a literal string
 * or a string resource. A resource title is formatted with plain string arguments or with
 * arguments that are themselves string resources. getTitle resolves whichever form was set and
 * renders it as HTML.
 */
package com.dradano.server.library.form.fields;

import android.content.Context;

import androidx.annotation.StringRes;

import com.dradano.server.library.service.Utils;

public class FieldValue
{
    public final int id;
    private final String title;
    private final int titleRes;
    private final String[] parameters;
    private final int[] parametersResources;

    public FieldValue(int id, String title)
    {
        this.id = id;
        this.title = title;
        titleRes = 0;
        parameters = null;
        parametersResources = null;
    }

    public FieldValue(int id, @StringRes int titleRes)
    {
        // Passing an empty String array selects the String varargs overload, so formatting runs
        // with no arguments.
        this(id, titleRes, new String[]{});
    }

    public FieldValue(int id, @StringRes int titleRes, String... parameters)
    {
        this.id = id;
        title = null;
        this.titleRes = titleRes;
        this.parameters = parameters;
        parametersResources = null;
    }

    public FieldValue(int id, @StringRes int titleRes, @StringRes int... parametersResources)
    {
        this.id = id;
        title = null;
        this.titleRes = titleRes;
        parameters = null;
        this.parametersResources = parametersResources;
    }

    public CharSequence getTitle(Context context)
    {
        String title = this.title;
        if (title == null) {
            String[] parameters = this.parameters;
            // Resource arguments win: each id is resolved first, e.g. two ids fill the %1$s and
            // %2$s slots of titleRes.
            if (parametersResources != null) {
                parameters = new String[parametersResources.length];
                for (int i = 0, length = parametersResources.length; i < length; i++) {
                    parameters[i] = context.getString(parametersResources[i]);
                }
            }
            title = context.getString(this.titleRes, (Object[]) parameters);
        }
        // Literal titles skip formatting but still go through HTML parsing.
        return Utils.fromHtml(title);
    }
}
