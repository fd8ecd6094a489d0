/*
 * Picks the waterfall for a placement from the mediation instructions. resolve adds the placement
 * to the request parameters, takes the interstitial or rewarded rule set by ad type, and finds the
 * first rule whose conditions all match. It then replaces each source name in that rule's
 * waterfall sections with its ad unit info. Every failure is wrapped in a MediationException and
 * thrown unchecked.
 */
package com.melravo.sdk.mediation;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class RuleResolver {
	private final MediationInstructions instructions;
	private final RuleEvaluator ruleMatcher;

	RuleResolver(MediationInstructions instructions) {
		this.instructions = instructions;
		ruleMatcher = RuleEvaluator.getInstance();
	}

	@NonNull
	WaterfallResult resolve(String placement, RequestParams.ParamMap params, AdType adType){
		try {
			// Condition matching sees the placement as the "placement" parameter. The finally
			// block removes it whether or not resolution succeeds, and that also drops any
			// placement value the caller had put there.
			params.put("placement", placement);
			WaterfallInstructions waterfallRules;
			// Any type other than INTERSTITIAL, null included, uses the rewarded rules.
			if (adType == AdType.INTERSTITIAL) {
				waterfallRules = instructions.getInterstitial();
			} else {
				waterfallRules = instructions.getRewarded();
			}
			WaterfallRule rule = (WaterfallRule)findMatchingRule(waterfallRules.getRules(), params);
			String ruleId = String.valueOf(rule.getRuleId());
			Map<WaterfallSection, List<String>> waterfall = rule.getWaterfall();
			Map<WaterfallSection, List<AdUnitInfo>> resolved = new HashMap<>(waterfall.size());
			for (Map.Entry<WaterfallSection, List<String>> e: waterfall.entrySet()) {
				List<AdUnitInfo> source = new ArrayList<>(e.getValue().size());
				for (int i = 0; i < e.getValue().size(); i++) {
					String sourceName = e.getValue().get(i);
					AdUnitInfo info = waterfallRules.getSources().get(sourceName);
					// A name missing from the sources map stops the whole resolution instead of
					// skipping that source.
					if (info == null) {
						throw new MediationException(instructions,"Mediation Instructions waterfall references an non-existing adsource named: " + sourceName);
					}
					source.add(info);
				}
				resolved.put(e.getKey(), source);
			}
			return new WaterfallResult(resolved, ruleId);
		} catch (Throwable e) {
			// A MediationException thrown inside is wrapped once more, so the thrown exception's
			// cause may itself be a MediationException.
			throw rethrow(new MediationException(instructions, e));
		} finally {
			params.remove("placement");
		}
	}

	/**
	 * Rules are tried in list order and the first full match wins, so a catch-all default rule
	 * must come last. If no rule matches, an exception is thrown.
	 */
	private Conditional findMatchingRule(List<? extends Conditional> rules, RequestParams.ParamMap params) {
		for (Conditional rule : rules) {
			if (ruleMatcher.matchesAll(params, rule.getConditions())) {
				return rule;
			}
		}
		throw rethrow(new MediationException(instructions, "No rule has been matched, is there a default rule?"));
	}

	// Throws the given throwable unchanged without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	public static class WaterfallResult {
		Map<WaterfallSection, List<AdUnitInfo>> waterfall;
		String ruleId;

		public WaterfallResult(Map<WaterfallSection, List<AdUnitInfo>> waterfall, String ruleId) {

			this.waterfall = waterfall;
			this.ruleId = ruleId;
		}
	}
}
