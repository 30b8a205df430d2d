/*
 * Reads a JSON processing description and turns it into a flat list of parameter bundles, each
 * pairing one aggregation setup with a list of entropy settings. The File overload opens a reader
 * and hands it to the Reader overload. That overload walks each entry of the dataProcessing array
 * and builds an optional filter matrix, a list of aggregation parameters and a list of entropy
 * parameters for the entry. It then emits one bundle per aggregation. The caller's key header
 * names are the set of names that filter, aggregate-by and count-by attributes are checked
 * against. toString renders one bundle as text.
 */
package main.structures;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

import main.logic.Filter;
import main.logic.FilterMatrix;
import main.logic.IPFilter;
import main.logic.MatchFilter;
import main.logic.RangeFilter;
import main.res.GlobalConstants;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class AdvancedProcessingParameters {
    private AggregationParameters aggregationParameters;
    /**
     * Starts empty and is filled by the parser through the getter after construction, so callers
     * receive the live list.
     */
    private ArrayList<EntropyParameters> entropyParametersList;

    public AdvancedProcessingParameters(AggregationParameters aggregationParameters)
    {
        this.aggregationParameters=aggregationParameters;
        entropyParametersList=new ArrayList<>();
    }

    /*
     ***************************************************************************************************************************
     * Getters & Setters
     ***************************************************************************************************************************
     */

    public AggregationParameters getAggregationParameters() {
        return aggregationParameters;
    }

    public ArrayList<EntropyParameters> getEntropyParametersList() {
        return entropyParametersList;
    }

    public static ArrayList<AdvancedProcessingParameters> parseAdvancedProcessingParameters(File jsonFile, ArrayList<String> keyHeaders) throws IOException, ParseException {

        // The try-with-resources block closes the reader whether parsing returns normally or
        // throws.
        try (FileReader jsonFileReader = new FileReader(jsonFile)) {
            return parseAdvancedProcessingParameters(jsonFileReader,keyHeaders);
        }
    }

    /**
     * Expects a top-level object whose dataProcessing array holds entries with optional filters
     * and filterMatrixOperator, plus aggregations and entropies arrays that the code dereferences
     * without null checks. A value of the wrong JSON type surfaces as ClassCastException rather
     * than IOException.
     */
    public static ArrayList<AdvancedProcessingParameters> parseAdvancedProcessingParameters(Reader jsonFileReader, ArrayList<String> keyHeaders) throws IOException, ParseException {
        ArrayList<AdvancedProcessingParameters> result=new ArrayList<>();
        JSONParser parser = new JSONParser();
        // parse consumes the whole reader; the cast on the next line throws ClassCastException if
        // the top-level value is not an object.
        Object obj = parser.parse(jsonFileReader);
        JSONObject jsonObject = (JSONObject)obj;

        JSONArray dataProcessing=(JSONArray)jsonObject.get("dataProcessing");
        if(dataProcessing==null)
            throw new IOException("Error: Bad JSON format, dataProcessing missing");
        // The iterator is cast to JSON objects without checking, so an element of another type
        // fails with ClassCastException when it is assigned inside the loop.
        Iterator<JSONObject> dataProcessingIterator=dataProcessing.iterator();
        while(dataProcessingIterator.hasNext()) {
            JSONObject currProcessingParameters=dataProcessingIterator.next();

            JSONArray filters=(JSONArray) currProcessingParameters.get("filters");
            FilterMatrix currFilterMatrix=null;
            // Filter matrix operator: 0 = AND, 1 = OR
            int filterMatrixOperator=0;

            Object filterMatrixOperatorObj=currProcessingParameters.get("filterMatrixOperator");
            if(filterMatrixOperatorObj!=null) {
                String filterMatrixOperatorStr = (String) currProcessingParameters.get("filterMatrixOperator");
                // Matching ignores case, so "OR", "Or" and "or" all select 1. Any other string
                // leaves the AND default of 0 without an error, and a non-string value fails at
                // the cast.
                switch (filterMatrixOperatorStr.toLowerCase()) {
                    case "or":
                        filterMatrixOperator = 1;
                        break;
                    case "and":
                        filterMatrixOperator = 0;
                        break;
                }
            }

            // Without a filters array no matrix is built and this entry's aggregations get none.
            // With one, a single matrix instance is shared by every aggregation in the entry.
            if(filters!=null) {
                currFilterMatrix = new FilterMatrix(keyHeaders);
                currFilterMatrix.setOperator(filterMatrixOperator);

                Iterator<JSONObject> filtersIterator = filters.iterator();
                while (filtersIterator.hasNext()) {
                    JSONObject currFilter = filtersIterator.next();
                    String filterType = (String) currFilter.get("type");
                    String filterAttribute = (String) currFilter.get("attribute");
                    String filterRule = (String) currFilter.get("rule");
                    // Unboxing means negation must be present on every filter; a missing key gives
                    // null and a NullPointerException. attribute is also needed, because
                    // toLowerCase is called on it below.
                    boolean filterNegation = (boolean) currFilter.get("negation");

                    // Convert filter attribute to index
                    int filterAttributeIndex = -1;
                    // The search ignores case and does not stop at the first hit, so if two
                    // headers differ only in case the last one wins. Example: with headers [srcIP,
                    // dstIP] and attribute "DSTip", the index is 1.
                    for (int i = 0; i < keyHeaders.size(); i++)
                        if (keyHeaders.get(i).toLowerCase().equals(filterAttribute.toLowerCase()))
                            filterAttributeIndex = i;

                    if (filterAttributeIndex == -1)
                        throw new IOException("Error: Filter attribute is not defined: " + filterAttribute);

                    Filter filter;
                    // Each rule string is checked by the type's static validateRules before the
                    // filter is built, so a bad rule is reported as an IOException naming the
                    // rule. The filter keeps the attribute name, while the matrix gets the column
                    // index. A missing type makes the switch throw NullPointerException.
                    switch (filterType) {
                        case "MatchFilter":
                            if (!MatchFilter.validateRules(filterRule))
                                throw new IOException("Error: filter not valid " + filterRule);
                            filter = new MatchFilter(filterAttribute);
                            filter.parseRules(filterRule);
                            break;
                        case "RangeFilter":
                            if (!RangeFilter.validateRules(filterRule))
                                throw new IOException("Error: filter not valid " + filterRule);
                            filter = new RangeFilter(filterAttribute);
                            filter.parseRules(filterRule);
                            break;
                        case "IPFilter":
                            if (!IPFilter.validateRules(filterRule))
                                throw new IOException("Error: filter not valid " + filterRule);
                            filter = new IPFilter(filterAttribute);
                            filter.parseRules(filterRule);
                            break;
                        default:
                            throw new IOException("Filter type doesnt exist: " + filterType);
                    }
                    // Negation is applied after parseRules and is stored on the filter itself, not
                    // on the matrix.
                    filter.setNegation(filterNegation);

                    currFilterMatrix.addFilter(filter, filterAttributeIndex);
                }
            }

            JSONArray aggregations=(JSONArray) currProcessingParameters.get("aggregations");
            // Read without a null check; a missing aggregations array fails here with
            // NullPointerException.
            Iterator<JSONObject> aggregationsIterator=aggregations.iterator();
            ArrayList<AggregationParameters> currAggParamsList=new ArrayList<>();
            ArrayList<EntropyParameters> currEntropyParamsList=new ArrayList<>();
            while(aggregationsIterator.hasNext()) {
                JSONObject currAggregation = aggregationsIterator.next();

                // Parse aggregation parameters
                JSONArray aggregateBy = (JSONArray) currAggregation.get("aggregateBy");
                JSONArray countBy = (JSONArray) currAggregation.get("countBy");

                // The optional numeric settings default to 100000 unique elements, a 100000
                // cutoff, a 60 epoch duration and a top-talkers size of 1. JSON integers arrive as
                // Long, hence the (int)(long) casts, which keep only the low 32 bits of larger
                // values. A decimal value throws ClassCastException.
                int maxUniqueElements=100000;
                Object maxUniqueElementsObj=currAggregation.get("maxUnique");
                if(maxUniqueElementsObj!=null)
                    maxUniqueElements =(int)(long) currAggregation.get("maxUnique");
                int cutoffSize=100000;
                Object cutoffSizeObj=currAggregation.get("cutoffSize");
                if(cutoffSizeObj!=null)
                    cutoffSize=(int)(long) currAggregation.get("cutoffSize");
                int epochDuration=60;
                Object epochDurationObj=currAggregation.get("epochDuration");
                if(epochDurationObj!=null)
                    epochDuration=(int)(long)currAggregation.get("epochDuration");
                // The optional flags default to false and must be JSON booleans when present.
                boolean bidirectionalOnly=false;
                Object bidirectionalOnlyObj=currAggregation.get("bidirectionalOnly");
                if(bidirectionalOnlyObj!=null)
                    bidirectionalOnly=(boolean) currAggregation.get("bidirectionalOnly");
                boolean keepMinimal=false;
                Object keepMinimalObj=currAggregation.get("keepMinimal");
                if(keepMinimalObj!=null)
                    keepMinimal=(boolean) currAggregation.get("keepMinimal");
                boolean compactEpochs=false;
                Object compactEpochsObj=currAggregation.get("compactEpochs");
                if(compactEpochsObj!=null)
                    compactEpochs=(boolean)currAggregation.get("compactEpochs");
                int topTalkersSize=1;
                Object topTalkersSizeObj=currAggregation.get("topTalkersSize");
                if(topTalkersSizeObj!=null)
                    topTalkersSize=(int)(long)currAggregation.get("topTalkersSize");

                AggregationParameters currAggregationParameters=new AggregationParameters();
                // Each setter's return value receives the next call, so the whole chain configures
                // the one object created above.
                currAggregationParameters.setMaxUniqueElements(maxUniqueElements)
                        .setMapCutoffSize(cutoffSize)
                        .setEpochDuration(epochDuration)
                        .setBidirectionalOnly(bidirectionalOnly)
                        .setKeepMinimal(keepMinimal)
                        .setCompactEpochs(compactEpochs)
                        .setTopTalkersSize(topTalkersSize);



                // aggregateBy is dereferenced without a null check. Unlike filter attributes, its
                // names are matched against the headers case-sensitively and stored as names, not
                // indexes. Duplicates are accepted.
                for(int i=0; i<aggregateBy.size(); i++) {
                    if(!keyHeaders.contains((String) aggregateBy.get(i)))
                        throw new IOException("Error: aggregate-by attribute is not defined: "+aggregateBy.get(i));
                    currAggregationParameters.getAggregateByList().add((String) aggregateBy.get(i));
                }
                // countBy is optional and is checked only after aggregateBy is fully stored, so
                // every key name is seen. Example: aggregateBy [srcIP] with countBy [srcIP] throws
                // "already part of key", while countBy [dstIP] is added.
                if(countBy!=null) {
                    for (int i = 0; i < countBy.size(); i++) {
                        if (!keyHeaders.contains((String) countBy.get(i)))
                            throw new IOException("Error: count-by attribute is not defined: " + countBy.get(i));
                        if (currAggregationParameters.getAggregateByList().contains((String) countBy.get(i)))
                            throw new IOException("Error: Count-by attribute (" + countBy.get(i) + ") already part of key.");
                        currAggregationParameters.getCountByList().add((String) countBy.get(i));
                    }
                }

                // The same matrix reference goes to every aggregation of this entry.
                if(currFilterMatrix!=null)
                    currAggregationParameters.setFilterMatrix(currFilterMatrix);

                currAggParamsList.add(currAggregationParameters);

            }

            JSONArray entropies=(JSONArray) currProcessingParameters.get("entropies");
            // Read without a null check; a missing entropies array fails here with
            // NullPointerException.
            Iterator<JSONObject> entropiesIterator=entropies.iterator();
            while(entropiesIterator.hasNext()) {
                JSONObject currEntropy = entropiesIterator.next();

                // Get entropy type
                String entropyTypeString = (String) currEntropy.get("entropyType");
                // Names are matched case-sensitively. An unknown name such as "shannon" leaves
                // type 0, which matches none of the GlobalConstants codes, and raises no error; a
                // missing entropyType makes the switch throw NullPointerException.
                int entropyType=0;
                switch (entropyTypeString) {
                    case "Shannon":
                        entropyType = GlobalConstants.SHANNON_ENTROPY;
                        break;
                    case "Renyi":
                        entropyType = GlobalConstants.RENYI_ENTROPY;
                        break;
                    case "Tsallis":
                        entropyType = GlobalConstants.TSALLIS_ENTROPY;
                        break;
                }
                JSONArray alphaValues=(JSONArray) currEntropy.get("alphaValues");
                // Alpha values must be JSON strings parsed as doubles; a non-numeric string throws
                // NumberFormatException. The TreeSet sorts them ascending and drops duplicates, so
                // ["2","0.5","2"] becomes {0.5, 2.0}. Without the key the set is empty.
                TreeSet<Double> alphaValuesSet=new TreeSet<>();
                if(alphaValues!=null) {
                    for (int i = 0; i < alphaValues.size(); i++)
                        alphaValuesSet.add(Double.parseDouble((String) alphaValues.get(i)));
                }
                // normalize must be present as a boolean, because unboxing null throws
                // NullPointerException.
                boolean entropyNormalized=(boolean) currEntropy.get("normalize");

                EntropyParameters entropyParameters=new EntropyParameters(entropyType,alphaValuesSet,entropyNormalized);
                currEntropyParamsList.add(entropyParameters);
            }

            // Create advancedProcessingParameters object
            for(AggregationParameters currAggParam:currAggParamsList) {
                // Every aggregation of this entry gets all of the entry's entropy settings. For
                // example, 2 aggregations and 3 entropies give 2 bundles, each holding the same 3
                // EntropyParameters objects. An entry with an empty aggregations array contributes
                // no bundles.
                AdvancedProcessingParameters currAdvancedProcessingParameters=new AdvancedProcessingParameters(currAggParam);
                result.add(currAdvancedProcessingParameters);
                for(EntropyParameters currEntropyParam:currEntropyParamsList)
                    currAdvancedProcessingParameters.getEntropyParametersList().add(currEntropyParam);

            }
        }

        // Bundles are in file order: dataProcessing entries first, then the aggregations within
        // each entry.
        return result;
    }

    @Override
    public String toString()
    {
        // Prints the aggregation, a dashed separator, then one "Entropy:" block per entropy
        // setting in list order.
        StringBuilder result=new StringBuilder("Aggregation:\n");
        result.append(aggregationParameters);
        result.append("\n-------");
        for(EntropyParameters currEntrParam:entropyParametersList) {
            result.append("\nEntropy:\n");
            result.append(currEntrParam);
            result.append("\n");
        }

        return result.toString();
    }
}
