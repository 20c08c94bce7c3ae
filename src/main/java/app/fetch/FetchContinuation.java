/*
 * Continuation that fetches and applies a response for its owning FetchOperation's request. A
 * non-null response is parsed, cached with its parsed version and passed to the owner's static
 * handlers, and the request identifier is stored. The parsed result is then published, and the
 * snapshot completes both the current pending AppPaths and a new one that replaces it. A null
 * response skips all of this, and both paths return an already completed task with a null value.
 */
package app.fetch;

import f1.AppPaths;
import f1.CrcMismatchException;
import f1.ExtraDataDbHelper;
import f1.StorageFullException;

import org.json.JSONObject;

import z1.ParsedResult;
import z1.Snapshot;

final class FetchContinuation implements CrcMismatchException {

    final FetchOperation owner;

    @Override
    public ExtraDataDbHelper continueWith(Object ignored) throws Exception {
        JSONObject response = owner.fetcher.fetch(owner.request);
        if (response != null) {
            // Parsing runs before the cache write because the write needs the parsed version.
            ParsedResult pr = owner.parser.parse(response);
            owner.cache.write(response, pr.version);
            FetchOperation.handleResponse(owner, response);
            FetchOperation.storeIdentifier(owner, owner.request.identifier);
            owner.result.set(pr);
            // Completing the existing source first releases anything already waiting on it, before
            // the reference is swapped.
            AppPaths oldReader = (AppPaths) owner.pending.get();
            Snapshot snapshot = pr.snapshot;
            oldReader.complete(snapshot);

            // replace the pending source with a fresh one holding the same result
            AppPaths nextReader = new AppPaths<>();
            nextReader.complete(snapshot);
            owner.pending.set(nextReader);
        }
        return StorageFullException.completed(null);
    }

    FetchContinuation(FetchOperation owner) {
        this.owner = owner;
    }
}
