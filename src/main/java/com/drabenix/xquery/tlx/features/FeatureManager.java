/*
 * Routes feature questions to analyzers through a static table built once at class load and
 * indexed by each feature's unique id. isSupported first checks that the feature key, and the
 * qualification key if given, are in TLXQueriable's supported set. It then calls the analyzer
 * registered for the feature and passes the qualification key and the caller's context on to it.
 * Features without an explicit entry fall back to an analyzer that always answers no support.
 * Plain capability features share one analyzer that always answers full support.
 */
package com.drabenix.xquery.tlx.features;

import com.drabenix.util.xml.QName;
import com.drabenix.xquery.XQueryFeatureSupport;
import com.drabenix.xquery.XQueryFeatures;
import com.drabenix.xquery.tlx.TLXQueriable;

import java.util.Arrays;

public final class FeatureManager
{
  private static final FeatureManager INSTANCE = new FeatureManager();

  /**
   * Indexed by QName unique id; several slots hold the same analyzer instance, so one analyzer may
   * answer for many features.
   */
  public static final FeatureAnalyzer[] ANALYZERS;

  static
  {
    // The table has one slot more than the feature table's size, so an id equal to that size is
    // still a valid index.
    final int featuresCount = XQueryFeatures.FEATURES_TABLE.getSize() + 1;
    final FeatureAnalyzer supportedAnalyzer = new SupportedFeatureAnalyzer();
    final FeatureAnalyzer unsupportedAnalyzer = new UnsupportedFeatureAnalyzer();

    ANALYZERS = new FeatureAnalyzer[featuresCount];
    // Filling first means no slot is ever null, which the null assertion in isSupported relies on;
    // later assignments only overwrite the default.
    Arrays.fill(ANALYZERS, unsupportedAnalyzer);

    // register the feature-specific analyzers
    ANALYZERS[XQueryFeatures.SIMPLE_RESTRICTION.getUniqueId()] = new SimpleRestrictionFeatureAnalyzer();
    ANALYZERS[XQueryFeatures.EXISTS_RESTRICTION.getUniqueId()] = new ExistsFunctionFeatureAnalyzer();
    ANALYZERS[XQueryFeatures.JOIN_RESTRICTION.getUniqueId()] = new PushJoinFeatureAnalyzer();
    ANALYZERS[XQueryFeatures.DYNAMIC_RESTRICTION.getUniqueId()] = new DynamicRestrictionFeatureAnalyzer();
    ANALYZERS[XQueryFeatures.PROPERTY_RESTRICTION.getUniqueId()] = new PropertyRestrictionFeatureAnalyzer();
    ANALYZERS[XQueryFeatures.UNTYPED_COMPARISON.getUniqueId()] = supportedAnalyzer;
    ANALYZERS[XQueryFeatures.STRING_COMPARISON.getUniqueId()] = supportedAnalyzer;
    ANALYZERS[XQueryFeatures.DOUBLE_COMPARISON.getUniqueId()] = supportedAnalyzer;
    ANALYZERS[XQueryFeatures.FLOAT_COMPARISON.getUniqueId()] = supportedAnalyzer;
    ANALYZERS[XQueryFeatures.DECIMAL_COMPARISON.getUniqueId()] = supportedAnalyzer;
    ANALYZERS[XQueryFeatures.INTEGER_COMPARISON.getUniqueId()] = supportedAnalyzer;
    ANALYZERS[XQueryFeatures.DATE_COMPARISON.getUniqueId()] = supportedAnalyzer;
    ANALYZERS[XQueryFeatures.DATETIME_COMPARISON.getUniqueId()] = supportedAnalyzer;
    ANALYZERS[XQueryFeatures.TIME_COMPARISON.getUniqueId()] = supportedAnalyzer;
    ANALYZERS[XQueryFeatures.GDAY_COMPARISON.getUniqueId()] = supportedAnalyzer;
    ANALYZERS[XQueryFeatures.GMONTH_COMPARISON.getUniqueId()] = supportedAnalyzer;
    ANALYZERS[XQueryFeatures.GMONTHDAY_COMPARISON.getUniqueId()] = supportedAnalyzer;
    ANALYZERS[XQueryFeatures.GYEAR_COMPARISON.getUniqueId()] = supportedAnalyzer;
    ANALYZERS[XQueryFeatures.GYEARMONTH_COMPARISON.getUniqueId()] = supportedAnalyzer;
    ANALYZERS[XQueryFeatures.DURATION_COMPARISON.getUniqueId()] = supportedAnalyzer;
    ANALYZERS[XQueryFeatures.CONTAINS_WORD_SENSITIVE.getUniqueId()] = ContainsWordFeatureAnalyzer.getInstance();
    ANALYZERS[XQueryFeatures.CONTAINS_WORD_INSENSITIVE.getUniqueId()] = ContainsWordFeatureAnalyzer.getInstance();
    ANALYZERS[XQueryFeatures.FTCONTAINS.getUniqueId()] = FullTextFeatureAnalyzer.getInstance();
    ANALYZERS[XQueryFeatures.META_NODES_STABLE.getUniqueId()] = supportedAnalyzer;
    ANALYZERS[XQueryFeatures.NODE_ITERATION.getUniqueId()] = supportedAnalyzer;
    ANALYZERS[XQueryFeatures.SEQUENCE_PROPERTIES.getUniqueId()] = supportedAnalyzer;
    // This key is declared on TLXQueriable, yet its unique id indexes the same table as the
    // XQueryFeatures keys.
    ANALYZERS[TLXQueriable.RESIZABLE.getUniqueId()] = supportedAnalyzer;
    ANALYZERS[XQueryFeatures.COLLECTION_STATISTICS.getUniqueId()] = supportedAnalyzer;
    ANALYZERS[XQueryFeatures.DOCUMENT_COUNT.getUniqueId()] = supportedAnalyzer;
    ANALYZERS[XQueryFeatures.LAST_UPDATE_TIME.getUniqueId()] = supportedAnalyzer;
    ANALYZERS[XQueryFeatures.RANDOM_ACCESS_CURSORING.getUniqueId()] = supportedAnalyzer;
    ANALYZERS[XQueryFeatures.DESCRIPTOR_PROPERTY.getUniqueId()] = supportedAnalyzer;
    ANALYZERS[XQueryFeatures.SUPPORT_INDEX.getUniqueId()] = supportedAnalyzer;
  }

  /**
   * Returns the single instance; the lookup methods are static and work without it.
   */
  public static FeatureManager getInstance()
  {
    return INSTANCE;
  }

  /**
   * True only when the feature id is in the supported set and the qualification key is either null
   * or also in that set; a supported feature with an unsupported qualification yields false.
   */
  public static boolean isGenerallySupported(final QName featureKey, final QName qualificationKey)
  {
    return TLXQueriable.SUPPORTED_FEATURES.test(featureKey.getUniqueId()) &&
          (qualificationKey == null || TLXQueriable.SUPPORTED_FEATURES.test(qualificationKey.getUniqueId()));
  }

  /**
   * Returns NO_SUPPORT without consulting any analyzer when the general check fails. The analyzer
   * is chosen by the feature key but receives the qualification key as its featureKey argument,
   * which may be null, so analyzers that branch on that argument see the qualification.
   */
  public static XQueryFeatureSupport isSupported(TLXQueriable queriable, QName featureKey, QName qualificationKey,
                                                 Object context)
  {
    XQueryFeatureSupport featureSupport = XQueryFeatureSupport.NO_SUPPORT;
    if (isGenerallySupported(featureKey, qualificationKey))
    {
      final int upperBound = ANALYZERS.length;
      final int featureID = featureKey.getUniqueId();

      // Assertions run only when enabled; without them an id beyond the table throws
      // ArrayIndexOutOfBoundsException at the lookup below.
      assert featureID < upperBound : "FeatureManager::isSupported(): feature not registered";

      final FeatureAnalyzer analyzer = ANALYZERS[featureID];

      assert analyzer != null : "FeatureManager::isSupported(): analyzer is null";

      featureSupport = analyzer.isSupported(queriable, qualificationKey, context);
    }

    return featureSupport;
  }
}
