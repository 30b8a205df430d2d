/*
 * Holds one list of filters per attribute column and tests a row's key values against them,
 * combining the results with AND or OR. A filter's column index matches the position of its
 * attribute name, and each key is checked only against the filters of its own position. The matrix
 * becomes active when a filter is added and inactive once removeFilter or clear leaves every list
 * empty. FlowAggregator checks isActive before it calls satisfiesFilters.
 */
package main.logic;

import java.util.ArrayList;

public class FilterMatrix {
    public static final int FILTER_MATRIX_AND_OPERATOR = 0;
    public static final int FILTER_MATRIX_OR_OPERATOR = 1;

    private ArrayList<String> attributeNames;
    /**
     * The list at position i holds the filters for attributeNames.get(i); creating an array of
     * generic lists needs the unchecked cast that the constructor suppresses.
     */
    private ArrayList<Filter>[] filters;
    private boolean active;
    private int operator;

    @SuppressWarnings("unchecked")
    public FilterMatrix(ArrayList<String> attributeNames) {
        // The names are copied, so later edits to the caller's list do not change the column
        // layout, while the array below is sized from the same count.
        this.attributeNames = new ArrayList<>(attributeNames);
        filters = new ArrayList[attributeNames.size()];
        for(int i = 0; i < filters.length; i++)
            filters[i] = new ArrayList<>();
        operator = FILTER_MATRIX_AND_OPERATOR;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getOperator() {
        return operator;
    }

    public void setOperator(int operator) {
        this.operator = operator;
    }


    public ArrayList<String> getAttributeNames() {
        return attributeNames;
    }

    public ArrayList<Filter> getFiltersList() {
        ArrayList<Filter> filtersList = new ArrayList<>();
        for(int i = 0; i < filters.length; i++) {
            for(Filter filter: filters[i])
                filtersList.add(filter);
        }

        return filtersList;
    }

    public void addFilter(Filter filter, int index) {
        // The index must lie in 0..attributeNames.size()-1, or the array access throws.
        filters[index].add(filter);
        active = true;
    }

    /**
     * Keys are matched to filter lists by position, so a key list longer than the column count
     * throws. Under AND a column with no filters imposes nothing, and a matrix with no filters
     * passes every row. Under OR at least one filter must hold: with keys ["a","b"] and a single
     * filter on column 1 that accepts "b", the result is true, and with no filters at all it is
     * false.
     */
    public boolean satisfiesFilters(ArrayList<String> keys) {
        if(operator == FILTER_MATRIX_AND_OPERATOR) {
            for(int i = 0; i < keys.size(); i++) {
                String currKey = keys.get(i);
                for(Filter filter: filters[i]) {
                    if(!filter.satisfiesCondition(currKey))
                        return false;
                }
            }

            return true;
        }

        /* OR OPERATOR */
        boolean result = false;
        for(int i = 0; i < keys.size(); i++) {
            String currKey = keys.get(i);
            for(Filter filter: filters[i]) {
                // Once result is true, the || short-circuits and the remaining filters are not
                // evaluated.
                result = result || filter.satisfiesCondition(currKey);
            }
        }

        return result;
    }

    public void removeFilter(Filter filter) {
        int size = 0;
        for(int i = 0; i < filters.length; i++) {
            filters[i].remove(filter);
            size += filters[i].size();
        }

        // The count totals the filters left in every column, so the matrix is switched off only
        // when none remain anywhere.
        if(size == 0)
            active = false;
    }

    public void clear() {
        for(int i = 0; i < filters.length; i++) {
            filters[i].clear();
        }

        active = false;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("(FilterMatrix operator: ");
        // Any operator value other than AND prints as OR, the same way satisfiesFilters treats it.
        if(operator == FILTER_MATRIX_AND_OPERATOR)
            result.append("AND)\n");
        else
            result.append("OR)\n");

        for(int i = 0; i < filters.length; i++) {
            for(Filter filter: filters[i]) {
                result.append(filter.toString());
                result.append("\n");
            }
        }

        return result.toString();
    }
}
