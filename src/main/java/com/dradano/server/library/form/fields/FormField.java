package com.dradano.server.library.form.fields;

import android.view.View;

import androidx.annotation.Nullable;

import com.dradano.server.library.form.Validator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A form field: its view, the Field it edits and the validators of its value. S is the concrete
 * field type, so the chained setters keep it.
 */
public abstract class FormField<S extends FormField<S, V>, V> {

    public interface OnChangedListener {
        void onChanged(FormField<?, ?> field);
    }

    public final View itemView;
    public final Field<V> field;
    private final List<Validator> validators = new ArrayList<>();
    @Nullable
    private OnChangedListener onChangedListener = null;

    protected FormField(View itemView, Field<V> field) {
        this.itemView = itemView;
        this.field = field;
    }

    public abstract S setValue(@Nullable V value);

    public abstract V getValue();

    public abstract void setEnabled(boolean value);

    @SuppressWarnings("unchecked")
    protected S self() {
        return (S) this;
    }

    public String getName() {
        return field.name;
    }

    public S addValidators(Validator... validators) {
        Collections.addAll(this.validators, validators);
        return self();
    }

    public S showKeyboard() {
        return self();
    }

    public S clearErrors() {
        setError(null);
        return self();
    }

    /**
     * Fields that can show an error override this; the others only refuse the value.
     */
    public void setError(@Nullable String error) {
    }

    public boolean validate() {
        V value = getValue();
        for (Validator validator : validators) {
            String error = validator.getError(itemView.getContext(), value);
            if (error != null) {
                setError(error);
                return false;
            }
        }
        setError(null);
        return true;
    }

    public S setOnChangedListener(@Nullable OnChangedListener listener) {
        onChangedListener = listener;
        return self();
    }

    protected void notifyChanged() {
        if (onChangedListener != null) {
            onChangedListener.onChanged(this);
        }
    }

}
