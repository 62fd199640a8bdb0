/*
 * Builds a shared trie of package paths from slash-separated class names and reports the packages
 * that hold classes. Each added name is split on slashes; insert walks every segment but the last,
 * creating nodes as needed, and bumps the count of the final package node. collectPackages walks
 * from the root and stops at the first counted node on each path, so nested packages under a
 * counted one are not reported separately. getInstance creates the trie on first use, and reset
 * drops it so the next call starts empty.
 */
package belnodor.analysis;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public final class PackageTrie {

  private TrieNode root;
  private static PackageTrie instance;

  private PackageTrie() {
    root = new TrieNode();
  }

  public static PackageTrie getInstance() {
    if (instance == null) {
      instance = new PackageTrie();
    }

    return instance;
  }

  public static void reset() {
    instance = null;
  }

  // Walks the path segments except the last one (the class name) and counts the package reached
  private TrieNode insert(TrieNode node, String[] packages, int i) {
    if (i < packages.length - 1) {
      TrieNode child = (TrieNode) node.children.get(packages[i]);
      if (child == null) {
        child = new TrieNode();
      }
      node.children.put(packages[i], insert(child, packages, i + 1));
    } else {
      // Example: "com/foo/Bar" creates com then foo and adds one to foo's count; the same name
      // added twice counts twice.
      node.count += 1;
    }
    return node;
  }

  public final void addPackage(String packageName) {
    // Names without a slash have no package and are not added.
    if (!packageName.contains("/")) {
      return;
    }
    if (packageName.startsWith("com/safedk")) {
      return;
    }
    String[] packages = packageName.split("\\/");
    insert(root, packages, 0);
  }

  public final void addMediationPackage(String packageName) {
    if (packageName.startsWith("com/google/ads/mediation") &&
        !packageName.startsWith("com/google/ads/mediation/admob") &&
        !packageName.startsWith("com/google/ads/mediation/customevent")) {
      String[] packages = packageName.split("\\/");
      // More than five segments means the name reaches at least one package below
      // com/google/ads/mediation, e.g. "com/google/ads/mediation/x/Y" counts package x.
      if (packages.length > 5) {
        insert(root, packages, 0);
      }
    }
  }

  private void collect(String prefix, TrieNode trieNode, String packageName, Set set) {
    String separator = "";
    // No dot before the first segment: from the root, "com" is passed down as "com", and below it
    // "foo" becomes "com.foo".
    if (!prefix.isEmpty() && !packageName.isEmpty()) {
      separator = ".";
    }

    // A counted node ends the descent; with counts at com.foo and com.foo.bar, only "com.foo" is
    // returned.
    if (trieNode.count > 0) {
      set.add(packageName + separator + prefix);
      return;
    }

    Iterator iterator = trieNode.children.keySet().iterator();

    while (iterator.hasNext()) {
      String child = (String) iterator.next();
      this.collect(child, (TrieNode) trieNode.children.get(child), packageName + separator + prefix, set);
    }
  }

  public final Set collectPackages() {
    Set result = new HashSet<>();
    this.collect("", root, "", result);
    return result;
  }

  public final boolean containsPackage(String packageName) {
    if (root == null) {
      return false;
    }
    // Only top-level segments are checked, so "com" can match but "com/foo" never does.
    return root.children.containsKey(packageName);
  }
}
