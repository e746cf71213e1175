package com.teltavel.sdk.framework;

import com.teltavel.sdk.framework.interfaces.SubmissionDescriptorIF;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Customized hash map that allows for multiple submissions with the same name.
 */
public class SubmissionMap extends HashMap {

   static final long serialVersionUID = 6605673792579003839L;

   /**
    * Entries live only in this list, in insertion order; the inherited map storage is not written
    * by these methods.
    */
   private ArrayList submissions = new ArrayList();

   /**
    * Adds the submission to the list; the key is ignored. Returns the value.
    */
   public SubmissionDescriptorIF put(String key, SubmissionDescriptorIF value) {
      // Duplicate names are kept as separate entries, and lookups match on the descriptor's own
      // name.
      submissions.add(value);

      return (value);
   }

   /**
    * Return first submission matching name
    * @param key is the submission descriptor name
    * @return SubmissionDescriptorIF object or NULL if requested object cannot
    * be found
    */
   public SubmissionDescriptorIF get(String key) {
      // Scans in insertion order, so of several submissions with one name the earliest added is
      // returned.
      for (int i = 0; i < submissions.size(); i++) {
         SubmissionDescriptorIF sub = (SubmissionDescriptorIF) submissions.get(i);
         if (sub.getName().equals(key)) {
            return (sub);
         }
      }

      return (null);
   }

   /**
    * Retrieves first batch submmission, or null if there is no submissions.
    * @return the first submission batch
    */
   public SubmissionDescriptorIF getFirst() {
      if (submissions.size() == 0) {
         return (null);
      }
      return (SubmissionDescriptorIF) submissions.get(0);
   }

   /**
    * Return first submission matching name after removing it
    * @param key is the submission descriptor name
    * @return SubmissionDescriptorIF object or NULL if requested object cannot
    * be found
    */
   public SubmissionDescriptorIF remove(String key) {
      for (int i = 0; i < submissions.size(); i++) {
         SubmissionDescriptorIF sub = (SubmissionDescriptorIF) submissions.get(i);
         if (sub.getName().equals(key)) {
            // Only the first match is removed; later submissions with the same name stay in the
            // list.
            submissions.remove(i);
            return (sub);
         }
      }

      return (null);
   }

   /**
    * Remove all elements
    */
   public void clear() {
      submissions.clear();
   }
}
