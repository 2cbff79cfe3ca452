/*
 * Loads a cached JSON file of route graphs through the base cache loader, parses it into a
 * GraphResponse, then rewrites each graph's edge data before handing the result on. startLoading
 * passes fileName to super.load, and the parsed value comes back into handleParsed, which always
 * finishes by calling the caller's LoadCallback. setFolder changes keySuffix and fileName, so it
 * only affects loads started after it. The segments field holds the intermediate per-graph chunk
 * lists and is cleared at the start of each successful parse.
 */
package com.quadarix.core;

import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.quadarix.core.errors.MIError;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

final class GraphDataLoader extends AbstractCacheLoader {

    /**
     * One entry per graph, in the same order as the response array, each a list of [edge pair,
     * clamped externals] chunks; the second loop in handleParsed reads it by graph index.
     */
    private final ArrayList segments;

    GraphDataLoader(WeakReference category, String code, String name) {
        super(category, code, name);
        this.useCompositeKey = false;
        this.errorCode = 1023;
        // cacheDir and keySuffix come from the base class, so the path reflects whatever suffix
        // the superclass constructor set.
        this.fileName = PathUtils.buildGraphPath(cacheDir, keySuffix);
        this.segments = new ArrayList();
    }
    /**
     * @param loadCallback callback
     */
    @Override
    protected final void startLoading(LoadCallback loadCallback) {
        final LoadCallback lbc = loadCallback;
        // fileName is read when loading starts, so a later setFolder does not redirect a load
        // already in progress.
        super.load(fileName, (value, error) -> handleParsed(lbc, (GraphResponse) value, error));
    }

    @Override
    protected final Object parse(InputStream inputStream) throws IOException, JsonIOException, JsonSyntaxException {
        // Returns null when the parser yields no array, which reaches handleParsed as a null
        // response.
        RouteGraph[] graphs = (RouteGraph[]) MPJsonParser.parse(inputStream, (new RouteGraphArrayTypeToken()).getType());
        if (graphs != null) {
            return new GraphResponse(graphs);
        }
        return null;
    }

    /**
     * Sets the graph folder and updates the file name
     * @param index folder string
     */
    protected final void setFolder(String index) {
        keySuffix = index;
        fileName = PathUtils.buildGraphPath(cacheDir, keySuffix);
    }

    /**
     * The error is passed through unchanged; a null response skips all rewriting and is still
     * reported to the callback.
     */
    private void handleParsed(LoadCallback loadCallback, GraphResponse response, MIError error) {
        MIError err = error;
        if (response != null) {
            RouteGraph[] graphs = null;
            this.segments.clear();
            graphs = response.getGraphs();
            // A null or empty graph list leaves the response untouched, though segments has
            // already been cleared.
            if (graphs != null && graphs.length != 0) {

                RouteGraph[] graphsArr = graphs;
                int graphsLen = graphsArr.length;
                // Split each edge list into consecutive pairs, each with the segment's externals clamped to >= 0
                for (RouteGraph g : graphsArr) {
                    ArrayList<ArrayList> chunkList = new ArrayList<>();
                    int[][][] edgeData = g.getEdgeData();
                    for (int[][] seg : edgeData) {
                        int[] edges = seg[0];
                        int[] externals = seg[1];

                        int lastIndex = edges.length - 1;
                        int edgeIndex = 0;
                        // Edge lists with fewer than two entries produce no chunks. For example,
                        // edges [4,7,9] with externals [-1,3] give chunks ([4,7],[0,3]) and
                        // ([7,9],[0,3]), so every pair carries its own copy of the full clamped
                        // externals.
                        if (lastIndex > 0) {
                            do {
                                ArrayList chunkElement = new ArrayList();
                                Integer[] pair = new Integer[]{edges[edgeIndex], edges[edgeIndex + 1]};
                                chunkElement.add(Arrays.asList(pair));
                                ArrayList clampedExternals = new ArrayList(externals.length);
                                int externalsLen = externals.length;

                                for (int extIndex = 0; extIndex < externalsLen; ++extIndex) {
                                    int external = externals[extIndex];
                                    if (external < 0) {
                                        external = 0;
                                    }
                                    clampedExternals.add(external);
                                }
                                chunkElement.add(clampedExternals);
                                chunkList.add(chunkElement);
                                ++edgeIndex;
                            } while (edgeIndex < lastIndex);
                        }
                    }
                    // Added once per graph, even when it has no chunks, so segments index i always
                    // matches graphs[i].
                    this.segments.add(chunkList);
                }

                // Converts the boxed lists back into int arrays: each chunk becomes one segment of
                // shape [pair][externals].
                int funcLen = graphsLen;
                for (int funcInd = 0; funcInd < funcLen; ++funcInd) {
                    List graphChunks = (List) this.segments.get(funcInd);
                    int[][][] newEdgeData = new int[graphChunks.size()][2][];
                    int segInd = 0;

                    for (int chunkCount = newEdgeData.length; segInd < chunkCount; ++segInd) {
                        List ge = (List) ((List) graphChunks.get(segInd)).get(0);
                        List externals = (List) ((List) graphChunks.get(segInd)).get(1);
                        int[] edgeInit = new int[ge.size()];
                        int[] extInit = new int[externals.size()];
                        newEdgeData[segInd][0] = edgeInit;
                        newEdgeData[segInd][1] = extInit;

                        int position = 0;
                        Iterator edgeIterator = ge.iterator();
                        while (edgeIterator.hasNext()) {
                            edgeInit[position++] = (Integer) edgeIterator.next();
                        }

                        position = 0;
                        Iterator externalIterator = externals.iterator();
                        while (externalIterator.hasNext()) {
                            extInit[position++] = (Integer) externalIterator.next();
                        }
                    }
                    // Replaces the graph's edge data in place, so the caller receives graphs whose
                    // segments each hold exactly one edge pair.
                    graphs[funcInd].setEdgeData(newEdgeData);
                }
            }
        }
        loadCallback.onResult(response, err);
    }

    @Override
    protected final Object parseText(String jSonData) throws IOException, JsonIOException, JsonSyntaxException {
        RouteGraph[] graph = (RouteGraph[]) MPJsonParser.parse(jSonData, (new RouteGraphArrayTypeToken()).getType());
        if (graph != null) {
            return new GraphResponse(graph);
        }
        return null;
    }
}
