/*
 * Two separate checks. The first is that the Glide instance built from the app's configuration
 * decodes ARGB_8888, read through reflection. The second is that CustomCheckboxPreference turns
 * single-line titles off on every bind.
 */
package com.miletia.bigfoot.sounds;

import android.support.v7.preference.PreferenceViewHolder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class GlideAndPreferenceTest {
    @Test
    public void glideFromTheManifestDecodesArgb8888() throws Exception {
        // Glide.get builds the process-wide instance on first use or returns the existing one.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());

        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(glide));
    }

    @Test
    public void checkboxTitleWrapsOnEveryBind() {
        CustomCheckboxPreference preference = new CustomCheckboxPreference(RuntimeEnvironment.getApplication());
        View view = LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(android.support.v7.preference.R.layout.preference, null);
        TextView title = view.findViewById(android.R.id.title);
        PreferenceViewHolder holder = PreferenceViewHolder.createInstanceForTests(view);

        // Single-line is forced on before each of two binds, showing the preference resets it
        // every time, not only on the first bind.
        for (int bind = 0; bind < 2; bind++) {
            title.setSingleLine(true);
            preference.onBindViewHolder(holder);
            assertFalse(title.isSingleLine());
        }
    }
}
