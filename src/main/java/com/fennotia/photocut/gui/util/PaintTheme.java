/*
 * Holds one paint style (colour, Paint.Style, path effect, shader kind and end-colour step) that
 * is stored in a private SharedPreferences file as a five-field pipe-separated string
 * "color|style|effect|shader|endColor". Instances are parsed from such strings. The static update
 * methods rewrite some fields of a stored string, commit it and set mThemesDirty. getAllThemes
 * keeps a static map of the numbered themes and rebuilds it from preferences when that flag is set
 * or no map exists yet. shader() turns a theme into a gradient for a given rectangle, and
 * nextTheme steps a stored theme through a fixed style cycle.
 */
package com.fennotia.photocut.gui.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.RadialGradient;
import android.graphics.Shader;

import java.util.HashMap;

public class PaintTheme {
    public static final String PREFERENCE_NAME = "PhotoCut_Preference";

    public static final String SHADER_HORIZONTAL_LINEAR = "HORIZONTAL_LINEAR";
    public static final String SHADER_VERTICAL_LINEAR = "VERTICAL_LINEAR";
    public static final String SHADER_GRADIENT = "GRADIENT";

    public static final String PEFFECT_CORNER = "CORNER";
    public static final String PEFFECT_DASH = "DASH";
    public static final String PEFFECT_NONE = "NONE";

    /**
     * Each prefix is followed by a theme number: "editPrefColor3" is the preference key and
     * "edit_pref_color_theme3" names the string resource that supplies its default.
     */
    public static String EDIT_COLOR_PREFIX = "editPrefColor";
    public static String EDIT_COLOR_THEME_PREFIX = "edit_pref_color_theme";

    /**
     * Corner radius 10 and a 10-on/10-off dash pattern are used wherever a path effect is built;
     * the two static instances are shared only by getEffect.
     */
    private static final float PATH_EFFECT_CORNER_RADIX = 10f;
    private static CornerPathEffect mCornerPathEffect;
    private static final float PATH_EFFECT_DASH_1 = 10f;
    private static final float PATH_EFFECT_DASH_2 = 10f;
    private static DashPathEffect mDashPathEffect;

    /**
     * getAllThemes loads theme numbers 1 through this count, so valid map keys are 1..12.
     */
    private static final int THEME_COUNT = 12;
    public static enum ShaderType { Gradient, HLinear, VLinear };
    public static enum PEffect { None, Corner, Dash };

    private int mColor;
    private Paint.Style mStyle;
    private PathEffect mEffect;
    private ShaderType mShaderType;
    /**
     * Step from -10 to 10: 0 keeps mColor, 10 gives white, -10 gives black, and other values blend
     * each RGB channel by step/10 in calcEndColor.
     */
    private int mEndColor;  // color difference

    private PEffect mEffectType;

    private Context mContext;

    private static HashMap<Integer, PaintTheme> mThemes;
    private static boolean mThemesDirty = false;

    /**
     * One-based key that getDefaultTheme looks up; setDefault can change it to a number with no
     * entry, which makes that lookup return null.
     */
    private static int mDefault = 1;

    /**
     * Builds a fresh PathEffect for Corner or Dash. A FILL style then overrides whatever effect
     * was requested, so FILL themes built here always report None and a null effect.
     */
    public PaintTheme(Context context,   int color, Paint.Style style, PEffect effect,
                      ShaderType shader, int endColor) {
        mContext = context;
        mColor = color;
        mStyle = style;
        mShaderType = shader;
        mEndColor = endColor;

        if (effect == PEffect.Corner) {
            mEffect = new CornerPathEffect(PATH_EFFECT_CORNER_RADIX);
            mEffectType = PEffect.Corner;
        } else if (effect == PEffect.Dash) {
            mEffect = new DashPathEffect(new float[] {PATH_EFFECT_DASH_1, PATH_EFFECT_DASH_2}, 0f);
            mEffectType = PEffect.Dash;
        } else {
            mEffect = null; // NONE
            mEffectType = PEffect.None;
        }
        if (mStyle == Paint.Style.FILL) {
            mEffect = null; // NONE
            mEffectType = PEffect.None;
        }
    }

    /**
     * def needs at least five pipe-separated fields, a colour Color.parseColor accepts (such as
     * "#FF336699") and an integer last field; otherwise parse throws.
     */
    public PaintTheme(Context context, String def) {
        mContext = context;
        parse(def);
    }

    /**
     * Creates new PathEffect objects from src's effect type instead of reusing src's object, and
     * applies the same FILL rule as the first constructor.
     */
    public PaintTheme(PaintTheme src) {
        mContext = src.mContext;
        mColor = src.mColor;
        mStyle = src.mStyle;
        mEffectType = src.mEffectType;
        mShaderType = src.mShaderType;
        mEndColor = src.mEndColor;

        if (src.mEffectType == PEffect.Corner) {
            mEffect = new CornerPathEffect(PATH_EFFECT_CORNER_RADIX);
        } else if (src.mEffectType == PEffect.Dash) {
            mEffect = new DashPathEffect(new float[] {PATH_EFFECT_DASH_1, PATH_EFFECT_DASH_2}, 0f);
        } else {
            mEffect = null; // NONE
        }
        if (src.mStyle == Paint.Style.FILL) {
            mEffect = null; // NONE
            mEffectType = PEffect.None;
        }

    }

    /**
     * Falls back to defaultValue only when the key has never been stored.
     */
    public static PaintTheme paintThemeOfKey(Context context, String key, String defaultValue) {
        SharedPreferences settings = context.getSharedPreferences(PaintTheme.PREFERENCE_NAME, Context.MODE_PRIVATE);
        String def = settings.getString(key, defaultValue);
        return new PaintTheme(context, def);
    }

    /**
     * Only field 0 changes: the colour is written as "#AARRGGBB", so 0xFF336699 becomes
     * "#FF336699". The mask is zero, so its complement keeps every bit. Fields 1-4 are copied from
     * the stored string, which therefore needs five fields.
     */
    public static void updatePreferenceColor(Context context, String key, String defaultValue, int color) {
        SharedPreferences preferences = context.getSharedPreferences(PaintTheme.PREFERENCE_NAME, Context.MODE_PRIVATE);
        String[] sep = preferences.getString(key, defaultValue).split("\\|");

        int colorBit0Mask = 0x00000000;
        String strColor = String.format("#%08X", color & ~(colorBit0Mask));
        strColor += "|";
        strColor += sep[1];
        strColor += "|";
        strColor += sep[2];
        strColor += "|";
        strColor += sep[3];
        strColor += "|";
        strColor += sep[4];

        SharedPreferences.Editor editor
                = context.getSharedPreferences(PaintTheme.PREFERENCE_NAME, Context.MODE_PRIVATE).edit();

        editor.putString(key, strColor);
        // commit() writes synchronously; the dirty flag makes the next getAllThemes call reread
        // every theme.
        editor.commit();
        PaintTheme.mThemesDirty = true;
    }

    /**
     * Only field 4 is replaced, with the step written in decimal, e.g. -3 becomes "-3".
     */
    public static void updatePreferenceEndColor(Context context, String key, String defaultValue, int endColor) {
        SharedPreferences preferences = context.getSharedPreferences(PaintTheme.PREFERENCE_NAME, Context.MODE_PRIVATE);
        String[] sep = preferences.getString(key, defaultValue).split("\\|");

        String strColor = sep[0];
        strColor += "|";
        strColor += sep[1];
        strColor += "|";
        strColor += sep[2];
        strColor += "|";
        strColor += sep[3];
        strColor += "|";
        strColor += Integer.valueOf(endColor).toString();

        SharedPreferences.Editor editor
                = context.getSharedPreferences(PaintTheme.PREFERENCE_NAME, Context.MODE_PRIVATE).edit();

        editor.putString(key, strColor);
        editor.commit();
        PaintTheme.mThemesDirty = true;
    }

    /**
     * Colour and end step are kept. Trace: FILL/Gradient -> FILL/HLinear -> FILL/VLinear ->
     * STROKE/None (shader left as VLinear) -> STROKE/Corner -> STROKE/Dash ->
     * FILL_AND_STROKE/Corner/Gradient -> HLinear -> VLinear -> FILL/None/Gradient. The FILL branch
     * ignores the stored effect.
     */
    public static PaintTheme nextTheme(Context context, String key, String defaultValue) {
        Paint.Style style;
        PEffect effect;
        ShaderType shader;
        int endColor;

        SharedPreferences preferences = context.getSharedPreferences(PaintTheme.PREFERENCE_NAME, Context.MODE_PRIVATE);
        String[] sep = preferences.getString(key, defaultValue).split("\\|");
        int color = Color.parseColor(sep[0]);
        style = getStyle(sep[1]);
        effect = parseEffect(sep[2]);
        shader = parseShader(sep[3]);
        endColor = parseEndColor(sep[4]);

        //  ********  Dye Order **********
        //    Fill:            Gradient -> HLinear -> VLinear
        //    Stroke:          None -> Corner -> Dash
        //    Fill and stroke: Corner, Gradient -> HLinear -> VLinear
        //    then back to Fill
        if (style == Paint.Style.FILL) {
            if (shader == ShaderType.Gradient) {
                shader = ShaderType.HLinear;
            } else if (shader == ShaderType.HLinear) {
                shader = ShaderType.VLinear;
            } else if (shader == ShaderType.VLinear) {
                style = Paint.Style.STROKE;
                effect = PEffect.None;
            }
        } else if (effect == PEffect.None && style == Paint.Style.STROKE) {
            effect = PEffect.Corner;
        } else if (effect == PEffect.Corner && style == Paint.Style.STROKE) {
            effect = PEffect.Dash;
        } else if (effect == PEffect.Dash && style == Paint.Style.STROKE) {
            style = Paint.Style.FILL_AND_STROKE;
            effect = PEffect.Corner;
            shader = ShaderType.Gradient;
        } else if (effect == PEffect.Corner && style == Paint.Style.FILL_AND_STROKE
                && shader == ShaderType.Gradient) {
            shader = ShaderType.HLinear;
        } else if (effect == PEffect.Corner && style == Paint.Style.FILL_AND_STROKE
                && shader == ShaderType.HLinear) {
            shader = ShaderType.VLinear;
        } else if (effect == PEffect.Corner && style == Paint.Style.FILL_AND_STROKE
                && shader == ShaderType.VLinear) {
            style = Paint.Style.FILL;
            effect = PEffect.None;
            shader = ShaderType.Gradient;
        } else {
            style = Paint.Style.FILL;
            effect = PEffect.None;
            shader = ShaderType.Gradient;
        }

        // The new style is committed before the object is built; the stored colour in field 0 is
        // kept and the colour read above is passed to the constructor.
        updatePreferenceStyle(context, key, defaultValue, style, effect, shader, endColor);

        return new PaintTheme(context, color, style, effect, shader, endColor);
    }


    /**
     * Keeps field 0 from the stored string and regenerates fields 1-4, so endColor replaces
     * whatever step was stored.
     */
    public static void updatePreferenceStyle(Context context, String key, String defaultValue,
                                             Paint.Style style, PEffect effect, ShaderType shader, int endColor) {
        SharedPreferences preferences = context.getSharedPreferences(PaintTheme.PREFERENCE_NAME, Context.MODE_PRIVATE);
        String[] sep = preferences.getString(key, defaultValue).split("\\|");

        String strColor = sep[0];
        strColor += "|";
        strColor += getStyleString(style, effect, shader, endColor);

        SharedPreferences.Editor editor
                = context.getSharedPreferences(PaintTheme.PREFERENCE_NAME, Context.MODE_PRIVATE).edit();

        editor.putString(key, strColor);
        editor.commit();
        PaintTheme.mThemesDirty = true;
    }

    /**
     * def is committed as given and only parsed afterwards by the constructor, so its format is
     * not checked before it is saved.
     */
    public static PaintTheme updateTheme(Context context, String key, String def) {
        SharedPreferences.Editor editor
                = context.getSharedPreferences(PaintTheme.PREFERENCE_NAME,
                                               Context.MODE_PRIVATE).edit();

        editor.putString(key, def);
        editor.commit();
        PaintTheme.mThemesDirty = true;

        return new PaintTheme(context, def);
    }

    /**
     * Produces "STYLE|EFFECT|SHADER|step", e.g. FILL, None, HLinear, 3 gives
     * "FILL|NONE|HORIZONTAL_LINEAR|3". A null style writes STROKE, a null effect NONE, and a null
     * shader leaves that field empty, which parseShader reads back as Gradient.
     */
    private static String getStyleString(Paint.Style style, PEffect effect,
                                         ShaderType shader, int endColor) {
        String s = new String();
        if (style == Paint.Style.STROKE) {
            s += "STROKE";
        } else if (style == Paint.Style.FILL) {
            s += "FILL";
        } else if (style == Paint.Style.FILL_AND_STROKE) {
            s += "FILL_AND_STROKE";
        } else {
            s += "STROKE";
        }

        s += "|";
        if (effect == PEffect.Corner) {
            s += "CORNER";
        } else if (effect == PEffect.Dash) {
            s += "DASH";
        } else if (effect == PEffect.None) {
            s += "NONE";
        } else {
            s += "NONE";
        }

        s += "|";
        if (shader == ShaderType.Gradient) {
            s += "GRADIENT";
        } else if (shader == ShaderType.HLinear) {
            s += "HORIZONTAL_LINEAR";
        } else if (shader == ShaderType.VLinear) {
            s += "VERTICAL_LINEAR";
        }

        s += "|";
        s += Integer.valueOf(endColor).toString();

        return s;
    }

    /**
     * Cycles VLinear -> HLinear -> Gradient -> VLinear, the reverse of nextTheme's shader order,
     * and changes only this object, not preferences.
     */
    public void nextShader() {
        if (mShaderType == ShaderType.VLinear) {
            mShaderType = ShaderType.HLinear;
        } else if (mShaderType == ShaderType.HLinear) {
            mShaderType = ShaderType.Gradient;
        } else {
            mShaderType = ShaderType.VLinear;
        }
    }

    public void setColor(int c) {
        mColor = c;
    }

    public int color() {
        return mColor;
    }

    public Paint.Style style() {
        return mStyle;
    }

    public PathEffect effect() {
        return mEffect;
    }

    public ShaderType shader() {
        return mShaderType;
    }

    public void setShader(ShaderType shader) {
        mShaderType = shader;
    }

    public int getEndColor() {
        return mEndColor;
    }

    public void setEndColor(int color) {
        mEndColor = color;
    }

    /**
     * Lighter moves a channel toward 255 and darker toward 0, with integer division: channel 100,
     * diff 5 gives 100 + 155*5/10 = 177; diff -3 gives 100 + (-300)/10 = 70. Steps in -10..10 keep
     * the result within 0..255.
     */
    public int calcEndColor(int color, int diff) {
        if (diff > 0) { // Lighter
            color = color + ((255 - color) * diff / 10);
        } else if (diff < 0) {  // Darker
            color = color + (color * diff / 10);
        }
        return color;
    }

    /**
     * The white and black cases return opaque colours, while the blended case keeps mColor's
     * alpha.
     */
    public int calcEndColor() {
        int endColor;
        if (mEndColor == 0) {
            endColor = mColor;
        } else if (mEndColor == 10) {   // WHITE
            endColor = Color.WHITE;
        } else if (mEndColor == -10) {   // BLACK
            endColor = Color.BLACK;
        }
        else {
            int r = Color.red(mColor);
            int g = Color.green(mColor);
            int b = Color.blue(mColor);
            int a = Color.alpha(mColor);

            r = calcEndColor(r, mEndColor);
            g = calcEndColor(g, mEndColor);
            b = calcEndColor(b, mEndColor);
            endColor = Color.argb(a, r, g, b);
        }

        return endColor;
    }

    /**
     * Unlike the constructors, the effect object comes from the shared static instances in
     * getEffect, and the stored effect is kept even when the style is FILL.
     */
    public void parse(String def) {
        String[] sep = def.split("\\|");
        mColor = Color.parseColor(sep[0]);
        mStyle = getStyle(sep[1]);
        mEffect = getEffect(sep[2]);
        mEffectType = parseEffect(sep[2]);

        mShaderType = parseShader(sep[3]);

        mEndColor = parseEndColor(sep[4]);
    }

    /**
     * Matching ignores case; any unrecognised text becomes FILL.
     */
    private static Paint.Style getStyle(String s) {
        if (s.toUpperCase().equals("STROKE"))
            return Paint.Style.STROKE;
        else if (s.toUpperCase().equals("FILL"))
            return Paint.Style.FILL;
        else if (s.toUpperCase().equals("FILL_AND_STROKE"))
            return Paint.Style.FILL_AND_STROKE;
        else
            return Paint.Style.FILL;
    }

    /**
     * Lazily creates one shared instance per effect kind; any text other than CORNER or DASH
     * yields null.
     */
    private static PathEffect getEffect(String s) {
        PathEffect effect = null;

        if (s.toUpperCase().equals("CORNER")) {
            if (mCornerPathEffect == null) {
                mCornerPathEffect = new CornerPathEffect(PATH_EFFECT_CORNER_RADIX);
            }
            effect = mCornerPathEffect;
        } else if (s.toUpperCase().equals("DASH")) {
            if (mDashPathEffect == null) {
                mDashPathEffect = new DashPathEffect(new float[] {PATH_EFFECT_DASH_1, PATH_EFFECT_DASH_2}, 0f);
            }
            effect = mDashPathEffect;
        } else if (s.toUpperCase().equals("NONE")) {
            effect = null;
        }

        return effect;
    }

    /**
     * Unrecognised text maps to None, like "NONE".
     */
    private static PEffect parseEffect(String s) {
        PEffect pEffect;

        if (s.toUpperCase().equals("CORNER"))
            pEffect = PEffect.Corner;
        else if (s.toUpperCase().equals("DASH"))
            pEffect = PEffect.Dash;
        else if (s.toUpperCase().equals("NONE"))
            pEffect = PEffect.None;
        else
            pEffect = PEffect.None;

        return pEffect;
    }

    /**
     * Unrecognised or empty text maps to Gradient.
     */
    private static ShaderType parseShader(String s) {
        ShaderType shaderType;
        if (s.toUpperCase().equals("GRADIENT")) {
            shaderType = ShaderType.Gradient;
        } else if (s.toUpperCase().equals("HORIZONTAL_LINEAR")) {
            shaderType = ShaderType.HLinear;
        } else if (s.toUpperCase().equals("VERTICAL_LINEAR")) {
            shaderType = ShaderType.VLinear;
        }
        else {
            shaderType = ShaderType.Gradient;
        }
        return shaderType;
    }

    /**
     * Throws NumberFormatException when the field is not a decimal integer.
     */
    private static int parseEndColor(String s) {
        return Integer.parseInt(s);
    }

    public static int getCount() {
        return THEME_COUNT;
    }

    /**
     * A pure STROKE style gets no shader; FILL and FILL_AND_STROKE blend from mColor to
     * calcEndColor(). HLinear runs left to right along the vertical centre, VLinear top to bottom
     * along the horizontal centre, and otherwise a radial gradient is centred in the box.
     */
    public Shader shader(float l, float t, float r, float b) {

        if (mStyle == Paint.Style.STROKE) {
            return null;
        }

        int endColor = calcEndColor();
        Shader shader;

        float y = (t + b) / 2;
        float x = (l + r) / 2;
        if (mShaderType == ShaderType.HLinear) {
            shader = new LinearGradient(l, y, r, y, mColor, endColor, Shader.TileMode.MIRROR);
        } else if (mShaderType == ShaderType.VLinear) {
            shader = new LinearGradient(x, t, x, b, mColor, endColor, Shader.TileMode.MIRROR);
        } else  {
            // The radius equals the box diagonal, so a 300 by 400 box gives 500. MIRROR reflects
            // the colours beyond the gradient's ends.
            float radius = (float)Math.sqrt((r - l) * (r - l) + (b - t) * (b - t));
            shader = new RadialGradient(x, y, radius, mColor, endColor, Shader.TileMode.MIRROR);
        }

        return shader;
    }

    /**
     * Returns null when mDefault is outside 1..THEME_COUNT.
     */
    public static PaintTheme getDefaultTheme(Context context) {
        HashMap<Integer, PaintTheme> themes = getAllThemes(context);
        return themes.get(mDefault);
    }

    public static void setDefault(int d) {
        mDefault = d;
    }

    public static HashMap<Integer, PaintTheme> getAllThemes(Context context) {
        // The cached map is reused only when it exists and no update method has set the dirty flag
        // since.
        if (!mThemesDirty && PaintTheme.mThemes != null) {
            return PaintTheme.mThemes;
        }

        PaintTheme.mThemes = new HashMap<>();

        for (int themeNbr = 1; themeNbr <= PaintTheme.getCount(); themeNbr++) {
            String packageName = context.getPackageName();
            String themeNm = PaintTheme.EDIT_COLOR_THEME_PREFIX + String.valueOf(themeNbr);
            // getIdentifier returns 0 when no such string resource exists, and getString(0) then
            // throws Resources.NotFoundException.
            int resId = context.getResources().getIdentifier(themeNm, "string", packageName);
            String defaultValue = context.getString(resId);
            String key = PaintTheme.EDIT_COLOR_PREFIX + String.valueOf(themeNbr);
            // Each theme comes from its stored preference string, or from the resource default if
            // the key was never stored.
            PaintTheme theme = PaintTheme.paintThemeOfKey(context, key, defaultValue);
            PaintTheme.mThemes.put(themeNbr, theme);
        }

        return PaintTheme.mThemes;
    }

    /**
     * themeNumber is the 1-based theme number, and other values give null.
     */
    public static PaintTheme editColoringTheme(Context context, int themeNumber) {
        HashMap<Integer, PaintTheme> themes = PaintTheme.getAllThemes(context);
        return themes.get(themeNumber);
    }

    /**
     * Same lookup as editColoringTheme: idx is a one-based theme number and other values give
     * null.
     */
    public static PaintTheme getTheme(Context context, int idx) {
        HashMap<Integer, PaintTheme> themes = PaintTheme.getAllThemes(context);
        return themes.get(idx);
    }

}
