package com.android.secureprefs;

import android.content.SharedPreferences;

import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;

public final class ObfuscatedSharedPreferences {
    /**
     * Created on the first write and reused afterwards, so a change staged by putBoolean with
     * apply false stays pending until any later method calls apply on this same editor.
     */
    public SharedPreferences.Editor editor;
    public final SharedPreferences preferences;
    private final Obfuscator obfuscator;

    public ObfuscatedSharedPreferences(SharedPreferences sharedPreferences, Obfuscator obfuscator) {
        this.preferences = sharedPreferences;
        this.obfuscator = obfuscator;
        this.editor = null;
    }

    public final void putBoolean(String key, boolean value, boolean apply) {
        if (this.editor == null) {
            this.editor = this.preferences.edit();
        }
        this.editor.putBoolean(key, value);
        if (apply) {
            this.editor.apply();
        }
    }

    public final void putEncryptedBoolean(String key, boolean value, boolean encrypted) {
        if (encrypted) {
            boolean booleanValue = Boolean.valueOf(value);
            if (this.editor == null) {
                this.editor = this.preferences.edit();
            }
            String obfuscatedValue = this.obfuscator.obfuscate(Boolean.toString(booleanValue));
            this.editor.putString(this.obfuscator.obfuscate(key), obfuscatedValue);
            this.editor.apply();
            return;
        }
        putBoolean(key, value, true);
    }

    public final void putInt(String key, int value, boolean encrypted) {
        if (encrypted) {
            int intValue = Integer.valueOf(value);
            if (this.editor == null) {
                this.editor = this.preferences.edit();
            }
            String obfuscatedValue = this.obfuscator.obfuscate(Integer.toString(intValue));
            this.editor.putString(this.obfuscator.obfuscate(key), obfuscatedValue).apply();
            return;
        }
        if (this.editor == null) {
            this.editor = this.preferences.edit();
        }
        this.editor.putInt(key, value).apply();
    }

    public final String getString(String key, String defaultValue, boolean encrypted) {
        return encrypted ? getDecryptedString(key, defaultValue) : this.preferences.getString(key, defaultValue);
    }

    /**
     * A missing entry and an entry that fails validation both return defaultValue; only the
     * validation failure is reported through ExceptionReporter.
     */
    private String getDecryptedString(String key, String defaultValue) {
        String obfuscatedKey = this.obfuscator.obfuscate(key);
        String stored = this.preferences.getString(obfuscatedKey, null);
        if (stored != null) {
            try {
                return this.obfuscator.unobfuscate(stored);
            } catch (ValidationException e) {
                ExceptionReporter.logException(e, false);
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public final String encrypt(String value) {
        try {
            return this.obfuscator.obfuscate(value);
        } catch (Exception e) {
            return null;
        }
    }

    public final String decrypt(String value) {
        try {
            return this.obfuscator.unobfuscate(value);
        } catch (Exception e) {
            return null;
        }
    }

    public final boolean getBoolean(String key, boolean defaultValue, boolean encrypted) {
        return encrypted ? getDecryptedBoolean(key, defaultValue) : this.preferences.getBoolean(key, defaultValue);
    }

    private boolean getDecryptedBoolean(String key, boolean defaultValue) {
        // A blank key or blank stored text returns defaultValue at once. After decryption,
        // Boolean.parseBoolean yields true only for "true" in any letter case, so a stored "yes"
        // reads as false.
        if (TextUtils2.isBlank(key)) {
            return defaultValue;
        }
        String obfuscatedKey = this.obfuscator.obfuscate(key);
        String stored = this.preferences.getString(obfuscatedKey, null);
        if (TextUtils2.isBlank(stored)) {
            return defaultValue;
        }
        try {
            return Boolean.parseBoolean(this.obfuscator.unobfuscate(stored));
        } catch (ValidationException e) {
            return defaultValue;
        }
    }

    public final int getInt(String key, int defaultValue, boolean encrypted) {
        return encrypted ? getDecryptedInt(key, defaultValue) : this.preferences.getInt(key, defaultValue);
    }

    private int getDecryptedInt(String key, int defaultValue) {
        String obfuscatedKey = this.obfuscator.obfuscate(key);
        String stored = this.preferences.getString(obfuscatedKey, null);
        if (stored != null) {
            try {
                // Only ValidationException is caught, so decrypted text that is not a decimal
                // integer, such as "12a", throws NumberFormatException out of this method.
                return Integer.valueOf(this.obfuscator.unobfuscate(stored)).intValue();
            } catch (ValidationException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public final void remove(String key) {
        if (this.editor == null) {
            this.editor = this.preferences.edit();
        }
        this.editor.remove(key).apply();
    }

    public final void removeKeys(boolean encrypted, String... keys) {
        if (encrypted) {
            if (this.editor == null) {
                this.editor = this.preferences.edit();
            }
            for (String key : keys) {
                this.editor.remove(this.obfuscator.obfuscate(key));
            }
            this.editor.apply();
            return;
        }
        if (this.editor == null) {
            this.editor = this.preferences.edit();
        }
        for (String key : keys) {
            this.editor.remove(key);
        }
        this.editor.apply();
    }

    public final void putString(String key, String value, boolean encrypted) {
        if (encrypted) {
            if (this.editor == null) {
                this.editor = this.preferences.edit();
            }
            this.editor.putString(this.obfuscator.obfuscate(key), this.obfuscator.obfuscate(value)).apply();
            return;
        }
        if (this.editor == null) {
            this.editor = this.preferences.edit();
        }
        this.editor.putString(key, value).apply();
    }

    /**
     * The float and long accessors have no encrypted variant and always use the plain key.
     */
    public final void putFloat(String key, float value) {
        if (this.editor == null) {
            this.editor = this.preferences.edit();
        }
        this.editor.putFloat(key, value).apply();
    }

    public final void putLong(String key, long value) {
        if (this.editor == null) {
            this.editor = this.preferences.edit();
        }
        this.editor.putLong(key, value).apply();
    }

    public final float getFloat(String key, float defaultValue) {
        return this.preferences.getFloat(key, defaultValue);
    }

    public final long getLong(String key, long defaultValue) {
        return this.preferences.getLong(key, defaultValue);
    }
}
