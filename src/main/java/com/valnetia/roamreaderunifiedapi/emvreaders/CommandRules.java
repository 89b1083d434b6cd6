/*
 * Holds a fixed table of parameter rules for four EMV commands and checks a caller's parameter map
 * against it. A static block builds the table once, mapping each command to a set of ParameterRule
 * objects. findMissingParameter looks up the set for the command stored under Parameter.Command
 * and returns the first enabled rule whose parameter key is absent from the map. Commands with no
 * set in the table pass every check.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

final class CommandRules {
	/**
	 * Raw map from Command to a Set of ParameterRule; only the static block fills it, and this
	 * class never changes it afterwards.
	 */
	private final static Map rulesByCommand = new HashMap();

	static {
		// The same local variable is reassigned to a fresh HashSet for each command, so every
		// command owns a separate set; adding to the old set instead would merge the rule lists.
		Set rules = new HashSet();
		// Each command's set starts with a rule for Parameter.Command itself, but
		// findMissingParameter returns early when that key is absent, so this rule is always
		// satisfied by the time it is checked.
		rules.add(new ParameterRule(Parameter.Command, true));
		rules.add(new ParameterRule(Parameter.TransactionCurrencyCode, true));
		rules.add(new ParameterRule(Parameter.TransactionType, true));
		rules.add(new ParameterRule(Parameter.AmountAuthorizedNumeric, false));
		rules.add(new ParameterRule(Parameter.AmountAuthorizedBinary, false));
		rules.add(new ParameterRule(Parameter.AmountOtherNumeric, false));
		rules.add(new ParameterRule(Parameter.AmountOtherBinary, false));
		rules.add(new ParameterRule(Parameter.TransactionCurrencyExponent, false));
		rules.add(new ParameterRule(Parameter.TransactionDate, true));
		rules.add(new ParameterRule(Parameter.AcquirerIdentifier, false));
		rules.add(new ParameterRule(Parameter.MerchantCategoryCode, false));
		rules.add(new ParameterRule(Parameter.MerchantIdentifier, false));
		rules.add(new ParameterRule(Parameter.TerminalCountryCode, false));
		rules.add(new ParameterRule(Parameter.TerminalIdentification, false));
		rules.add(new ParameterRule(Parameter.TerminalRiskManagementData, false));
		rules.add(new ParameterRule(Parameter.TransactionTime, false));
		rules.add(new ParameterRule(Parameter.TerminalCapabilities, true));
		rules.add(new ParameterRule(Parameter.TerminalType, true));
		rules.add(new ParameterRule(Parameter.POSEntryMode, false));
		rules.add(new ParameterRule(Parameter.AmountReferenceCurrency, false));
		rules.add(new ParameterRule(Parameter.TransactionReferenceCurrency, false));
		rules.add(new ParameterRule(Parameter.TransactionReferenceCurrencyExponent, false));
		rules.add(new ParameterRule(Parameter.AdditionalTerminalCapabilities, true));
		rules.add(new ParameterRule(Parameter.TransactionSequenceCounter, false));
		rules.add(new ParameterRule(Parameter.DefaultValueForDDOL, true));
		rules.add(new ParameterRule(Parameter.DefaultValueForTDOL, false));
		rules.add(new ParameterRule(Parameter.AuthorizationResponseCodeList, true));

		rules.add(new ParameterRule(Parameter.TerminalConfiguration, false));
		rules.add(new ParameterRule(Parameter.OverallContactlessTransactionLimit, false));
		rules.add(new ParameterRule(Parameter.PINEntryDisplayPromptString, false));
		rules.add(new ParameterRule(Parameter.ExtraProgressMessageFlag, false));
		rules.add(new ParameterRule(Parameter.RetryConfigurationFlag, false));
		rules.add(new ParameterRule(Parameter.AcquirerExclusionList, false));
		rules.add(new ParameterRule(Parameter.TransactionClass, false));
		rules.add(new ParameterRule(Parameter.KSN, false));
		rules.add(new ParameterRule(Parameter.EncryptedTrack, false));
		rules.add(new ParameterRule(Parameter.OnlinePINBlockKeyLocator, false));
		rules.add(new ParameterRule(Parameter.OnlinePINBlockFormat, false));
		// The set object itself is stored, so a caller that changes a set returned by getRules
		// changes the rules for every later check of that command.
		rulesByCommand.put(Command.EMVStartTransaction, rules);


		rules = new HashSet();
		rules.add(new ParameterRule(Parameter.Command, true));
		rules.add(new ParameterRule(Parameter.AmountAuthorizedBinary, false));
		rules.add(new ParameterRule(Parameter.AmountAuthorizedNumeric, false));
		rules.add(new ParameterRule(Parameter.AmountOtherBinary, false));
		rules.add(new ParameterRule(Parameter.AmountOtherNumeric, false));

		rules.add(new ParameterRule(Parameter.AmountOfLasttransactionWithSameCard, false));
		rules.add(new ParameterRule(Parameter.CardIsInTheHotlist, false));
		rules.add(new ParameterRule(Parameter.TransactionForcedOnline, false));
		rules.add(new ParameterRule(Parameter.TerminalCountryCode, false));
		rules.add(new ParameterRule(Parameter.TerminalFloorLimit, true));
		rules.add(new ParameterRule(Parameter.TerminalCapabilities, false));
		rules.add(new ParameterRule(Parameter.ThresholdValue, true));
		rules.add(new ParameterRule(Parameter.TargetPercentage, true));
		rules.add(new ParameterRule(Parameter.Maximumtargetpercentage, true));
		rules.add(new ParameterRule(Parameter.TerminalActionCodeDefault, true));

		rules.add(new ParameterRule(Parameter.TerminalActionCodeDenial, true));
		rules.add(new ParameterRule(Parameter.TerminalActionCodeOnline, true));
		rules.add(new ParameterRule(Parameter.DefaultValueForDDOL, false));
		rules.add(new ParameterRule(Parameter.DefaultValueForTDOL, false));
		rules.add(new ParameterRule(Parameter.PINEntryDisplayPromptString, false));

		rules.add(new ParameterRule(Parameter.VerificationonlyTransactionFlag, false));
		rules.add(new ParameterRule(Parameter.MasterSessionKeyLocator, false));
		rules.add(new ParameterRule(Parameter.OnlinePINBlockKeyLocator, false));
		rules.add(new ParameterRule(Parameter.OnlinePINBlockFormat, false));
		rules.add(new ParameterRule(Parameter.MACDOL, false));
		rules.add(new ParameterRule(Parameter.MACData, false));
		rules.add(new ParameterRule(Parameter.MACInitialisationVector, false));
		rules.add(new ParameterRule(Parameter.KSN, false));
		rules.add(new ParameterRule(Parameter.EncryptedTrack, false));
		rulesByCommand.put(Command.EMVTransactionData, rules);


		rules = new HashSet();
		rules.add(new ParameterRule(Parameter.Command, true));
		rules.add(new ParameterRule(Parameter.ResultofOnlineProcess, true));
		rules.add(new ParameterRule(Parameter.IssuerScript1, false));
		rules.add(new ParameterRule(Parameter.IssuerScript2, false));
		rules.add(new ParameterRule(Parameter.WrapperforIssuerScriptTagWithIncorrectLength, false));
		rules.add(new ParameterRule(Parameter.AuthorizationCode, false));
		rules.add(new ParameterRule(Parameter.AuthorizationResponseCode, false));
		rules.add(new ParameterRule(Parameter.IssuerAuthenticationData, false));
		rules.add(new ParameterRule(Parameter.AuthorizationResponseCodeList, false));

		rules.add(new ParameterRule(Parameter.KSN, false));
		rules.add(new ParameterRule(Parameter.EncryptedTrack, false));
		rulesByCommand.put(Command.EMVCompleteTransaction, rules);


		rules = new HashSet();
		rules.add(new ParameterRule(Parameter.Command, true));
		rules.add(new ParameterRule(Parameter.AlternateMessageForRemoveCardPrompt, false));
		rules.add(new ParameterRule(Parameter.ContactlessSignatureCheckResult, false));
		rulesByCommand.put(Command.EMVTransactionStop, rules);
	}

	/**
	 * Returns null for any command with no entry, such as a command outside the four registered
	 * here.
	 */
	static Set getRules(final Command command) {
		return (Set) rulesByCommand.get(command);
	}

	/**
	 * Returns the first required parameter the map lacks, or null when none is missing; for a map
	 * with no Parameter.Command entry, or with that key mapped to null, the answer is
	 * Parameter.Command before any rules are read.
	 */
	static Parameter findMissingParameter(final Map parameters) {
		Parameter missingParameter = null;

		// The value stored under Parameter.Command must be a Command; any other type throws
		// ClassCastException here.
		Command command = (Command) parameters.get(Parameter.Command);
		if(command == null) {
			return Parameter.Command;
		}

		Set ruleForCommand = getRules(command);
		if(ruleForCommand != null) {
			// A HashSet keeps no insertion order, so when several required parameters are missing,
			// which one is reported does not follow the order in which the rules were added.
			Iterator rules = ruleForCommand.iterator();
			while(rules.hasNext()) {
				ParameterRule rule = (ParameterRule) rules.next();
				// Rules whose getEnabled() is false never cause a report, whatever the map holds.
				if(rule.getEnabled()) {
					// containsKey is used, so a parameter present with a null value still counts
					// as supplied.
					if(!parameters.containsKey(rule.getParameter())) {
						return rule.getParameter();
					}
				}
			}
		}
		// Reached when no enabled rule failed or the command has no rule set, so the result is
		// null.
		return missingParameter;
	}
}
