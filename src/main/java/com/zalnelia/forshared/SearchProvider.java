/*
 * Pairs a search source type with an integer fill rate. The enum maps each source to a lookup
 * string and falls back to the 4shared source for unknown strings. Equality and hashing use only
 * the type. As a result, two providers with different fill rates compare equal and collapse into
 * one set element or map key.
 */
package com.zalnelia.forshared;

public class SearchProvider {

    public enum Type {
		GO_MUSIC("teltavik"),
        SOUND_CLOUD("soundcloud"),
        FORSHARED("4shared"),
		FANSK_POP("fanskpop"),
		MAXICO_ROCK("mexicorockea");

        private String name;

        Type(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * Linear scan comparing each constant's getName(). A null or unmatched string, e.g.
         * "youtube", returns FORSHARED rather than null.
         */
        public static Type getValue(String type) {
            for (int i = 0; i < Type.values().length; i++) {
                if (Type.values()[i].getName().equals(type))
                    return Type.values()[i];
            }

            return FORSHARED;
        }
    }

    // ==========================================
    // Constructor
    // ==========================================

    public SearchProvider(Type type, int fillRate) {
        this.type = type;
        this.fillRate = fillRate;
    }

    // ==========================================
    // Fields
    // ==========================================

    private Type type;
    private int fillRate;

    // ==========================================
    // Methods
    // ==========================================

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public int getFillRate() {
        return fillRate;
    }

    public void setFillRate(int fillRate) {
        this.fillRate = fillRate;
    }

    public float getDeltaFillRate(){
        // Converts a percentage to a fraction: a fill rate of 25 yields 0.25. Values outside 0 to
        // 100 are not clamped.
        return (float)fillRate / 100;
    }

    // ==========================================
    // Overrides
    // ==========================================

    @Override
    public String toString() {
        return "SearchProvider{" +
                "type=" + type +
                ", fillRate=" + fillRate +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SearchProvider provider = (SearchProvider) o;

        if (type != provider.type) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing the type alone; a null type hashes to 0.
        return type != null ? type.hashCode() : 0;
    }
}
