package com.priralor.android.outlooksyncm;

public final class SpecificationUtil {

    private SpecificationUtil(){}

    /**
     * @param specs few specifications to combine.
     * @return Specification that can be used in sql query as an array of queries combined by "and" word.
     */
    public static Specification and(Specification... specs) {
        // Each clause is wrapped in parentheses so an OR inside one cannot leak, giving (a) AND
        // (b) AND (c). With no specs the selection is empty.
        if (specs.length > 0) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < specs.length - 1; i++) {
                sb.append("(").append(specs[i].getSelection()).append(") AND ");
            }
            sb.append("(").append(specs[specs.length - 1].getSelection()).append(")");
            return new SpecificationComposition(sb.toString());
        } else {
            return new SpecificationComposition("");
        }
    }

    /**
     * Holds a selection string that is already built.
     */
    public static class SpecificationComposition implements Specification {

        private final String selection;

        public SpecificationComposition(String selection) {
            this.selection = selection;
        }

        @Override
        public String getSelection() {
            return selection;
        }
    }
}
