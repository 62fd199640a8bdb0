/*
 * Trie node: class count for this package, children by path segment.
 */
package belnodor.analysis;

import java.util.HashMap;
import java.util.Map;

final class TrieNode {

    int count;
    Map children = new HashMap<>();

    TrieNode() {
        count = 0;
    }
}
