package com.hp.jcore.util;

import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * <code>CLIOptionParser</code> is a class for managing command-line option arguments.
 * It takes care of various error cases, for example missing values and bad usage
 * fatal errors.
 *
 * Each option specification has the form <code>name</code> or <code>name:default</code>.
 * An option with a ':' expects a value, which follows the option on the command line.
 * A '*' inside the name marks the shortest accepted abbreviation, e.g.
 *   n*amespace
 * accepts "n", "na", "nam", ..., "namespace".
 */

public class CLIOptionParser
{
	/**
	 * Maps every accepted spelling, including abbreviations, to the canonic option name.
	 */
	private Hashtable optionVariants;
	/**
	 * Only options declared with ':' get an entry here. Having an entry is what makes
	 * isExpectingValue true, even when the default is "".
	 */
	private Hashtable optionValues;
	/**
	 * Holds a Boolean for every canonic option in the specs, so isOptionPresent can unbox it
	 * without a null check.
	 */
	private Hashtable optionsPresent;
	private String[] remainingArgs;
	private String[] args;
	private String[] optionSpecs;
	private String command;
	private String usage;
	/**
	 * -1 means no unknown '-' argument was seen.
	 */
	private int illegalOptionIndex = -1;
	private boolean allowOnlyPrescribedOptions = false;
	private boolean ignoreMissingLastValue = false;
	private Locale locale = Locale.getDefault();
	
	public CLIOptionParser(String[] optionSpecs) {
		// With null args only the specs are registered, and there are no remaining args.
		this(null, optionSpecs, null, false);
	}
	
	public CLIOptionParser(String[] args, String[] optionSpecs, String usage, boolean allowOtherOptions) {
		this(args, optionSpecs, null, usage, Locale.getDefault(), allowOtherOptions);
	}

	public CLIOptionParser(String[] args, String[] optionSpecs, String command,
			String usage, Locale locale, boolean allowOtherOptions) {
		// By default a missing last value ends the process through reportUsageError.
		this(args, optionSpecs, command, usage, locale, allowOtherOptions, true);
	}
	
	public CLIOptionParser(String[] args, String[] optionSpecs, String command,
			String usage, Locale locale, boolean allowOtherOptions,
			boolean exitOnMissingValue) {
		// Settings are applied before parse(args) because parsing reads them.
		setAllowOtherOptions(allowOtherOptions);
		setCommandMessage(command);
		setIgnoreMissingLastValue(!exitOnMissingValue);
		setLocale(locale);
		setUsageMessage(usage);
		this.optionSpecs = optionSpecs;
		parse(args);
	}
	
	/**
	 * Specifies whether the parser is to ignore options that have not been
	 * specified in the option specification. 
	 * 
	 * @param yesNo
	 * @see #allowsOtherOptions()
	 */
	public void setAllowOtherOptions(boolean yesNo) {
		allowOnlyPrescribedOptions = !yesNo;
	}

	public boolean allowsOtherOptions() {
		return !allowOnlyPrescribedOptions;
	}

	public boolean ignoreMissingLastValue() {
		return ignoreMissingLastValue;
	}

	/**
	 * Specifies that the parser is to ignore a missing last value
	 * to an option that requires a value. For example, the error
	 * "command -v value -f" that is missing the argument to "-f"
	 * can be ignored by setting this property; otherwise the parser
	 * will exit with an error.
	 * 
	 * @param yesNo
	 */
	public void setIgnoreMissingLastValue(boolean yesNo) {
		ignoreMissingLastValue = yesNo;
	}

	/**
	 * Specifies a message that is displayed together with the usage
	 * message when a bad usage is reported.
	 * @param command
	 */
	public void setCommandMessage(String command) {
		this.command = command;
	}

	/**
	 * @return the command message.
	 * @see #setCommandMessage(String)
	 */
	public String getCommandMessage() {
		return command;
	}

	/**
	 * Specifies a usage message that is to be displayed when a bad usage is
	 * specified (e.g., a required option argument is not specified; unknown option
	 * (preceeded by a dash) is encountered).
	 * 
	 * @param usage
	 */
	public void setUsageMessage(String usage) {
		this.usage = usage;
	}

	/**
	 * @return the usage message
	 * @see #setUsageMessage(String)
	 */
	public String getUsageMessage() {
		return usage;
	}
	
	/**
	 * Invokes the parser using the passed arguments.
	 * @param args
	 * @return true if the parser was able to recognize the options
	 * contained in <code>args</code>; otherwise false.
	 */
	public boolean parse(String[] args) {
		this.args = args;
		return parse();
	}
	
	/**
	 * @return the arguments that were given to the parser
	 * @see #parse(java.lang.String[])
	 */
	public String[] getArgs() {
		return args;
	}
	
	/**
	 * Sets the locale used for the bad usage message.
	 * 
	 * @param locale
	 */
	public void setLocale(Locale locale) {
		this.locale = locale;
	}
	
	/**
	 * @return the locale
	 * @see #setLocale(Locale)
	 */
	public Locale getLocale() {
		return locale;
	}
	
	/**
	 * Returns the canonic form of an option or of one of its abbreviations.
	 * Returns <code>null</code> if the option isn't known.
	 * @param option
	 * @return the canonic form of the option
	 */
	public String getCanonicOption(String option) {
		return (String) optionVariants.get(option);
	}	
	
	/**
	 * Returns the value of an option.
	 * Returns <code>null</code> if option isn't known or no value has been specified.
	 *
	 * @param option
	 * @return String value of an option 
	 */
	public String getOptionValue(String option) {
		String canonicOption = getCanonicOption(option);
		if (canonicOption != null)
			return (String) optionValues.get(canonicOption);
		else
			return null;
	}
	
	/**
	 * Returns true if the specified option was present on the command line.
	 * @param option 
	 * @return whether the specified option is present
	 */
	public boolean isOptionPresent(String option) {
		String canonicOption = getCanonicOption(option);
		if (canonicOption != null)
			return ((Boolean) optionsPresent.get(canonicOption)).booleanValue();
		else
			return false;
	}
	
	/**
	 * Returns true if the specified option can take a value.
	 * @param option 
	 * @return whether the specified option takes a value
	 */
	public boolean isExpectingValue(String option) {
		String canonicOption = getCanonicOption(option);
		if (canonicOption != null) {
			// True for any option declared with ':', because parse stores its default value.
			return optionValues.get(canonicOption) != null;
		}
		else {
			return false;
		}
	}

	/**
	 * Returns the remaining arguments in the command line array.
	 *
	 * @return String[] remaining arguments not matching options
	 */
	public String[] getRemainingArgs() {
		return remainingArgs;
	}
	
	/**
	 * Returns true if no bad usage error has been detected.
	 * A bad usage occurs when an argument starts with '-' but was not
	 * specified to the parser.
	 * 
	 * @return whether the usage is valid
	 */
	public boolean isUsageValid() {
		return illegalOptionIndex == -1;
	}
	
	/**
	 * Returns the index into the list of arguments that contains
	 * an illegal argument, i.e. starting with '-' but not specified
	 * as an option to the parser. If the usage is valid (isUsageValid())
	 * then -1 is returned.
	 * 
	 * @return index to the first illegal argument
	 */
	public int getFirstIllegalArgIndex() {
		return illegalOptionIndex;
	}
	
	// the main parsing method
	protected boolean parse() {
		// Allocate space
		optionVariants = new Hashtable();
		optionValues = new Hashtable();
		optionsPresent = new Hashtable();
		illegalOptionIndex = -1;
		// set up optionVariants and optionValues structures
		for (int i = 0; i < optionSpecs.length; i++) {
			String variantOption = getOption(optionSpecs[i]);
			String option = registerOptionVariants(variantOption);
			String optionValue = getDefaultValue(optionSpecs[i]);
			if ( optionValue != null )
			{
				optionValues.put( option, optionValue );
			}			
			optionsPresent.put(option, new Boolean(false));
		}

		// fill in the hashtables by parsing options
		Vector remaining = new Vector();
		// Each argument must match a registered spelling exactly to count as an option.
		for(int i=0; args != null && i<args.length; i++) {
			String option = getCanonicOption(args[i]);
			if (option != null) {
				boolean optionSpecified = true;
				if(isExpectingValue(option)) {
					// the next element must be the value
					i++;
					if(i < args.length) {
						optionValues.put(option, args[i]);
					}
					else {
						// Fatal Error
						if ( ignoreMissingLastValue() == true )
							optionSpecified = false;
						else {
							// Here i equals args.length, so args[i-1] is the option that lacks its
							// value. reportUsageError does not return.
							setCommandMessage(args[i-1]);
							reportUsageError();
						}
					}
				}
				// When a missing last value is ignored, the option is recorded as absent and keeps
				// its default value.
				optionsPresent.put(option, new Boolean(optionSpecified));
			}
			else {
				// An unknown '-' argument exits the process if a usage message is set. Otherwise
				// the first one's index is recorded, parsing continues, and the argument is kept
				// out of the remaining args.
				if(allowOnlyPrescribedOptions && args[i].startsWith("-")) {
					if(usage != null) {
						setCommandMessage(args[i]);
						reportUsageError();
					} else {
						if (illegalOptionIndex == -1)
							illegalOptionIndex = i;
					}
				}
				else {
					// With other options allowed, unknown '-' arguments end up here too.
					remaining.addElement(args[i]);
				}
			}
		}
		
		// updating remaining args array
		remainingArgs = new String[remaining.size()];
		for(int i=0; i<remaining.size(); i++)
			remainingArgs[i] = (String) remaining.elementAt(i);

		return isUsageValid();
	}

	// utility method, fills in optionVariants hashtable with every accepted
	// abbreviation of an option:
	// "n*amespace" registers "n", "na", ..., "namespace", all mapped to "namespace".
	// Returns the canonic option name.
	private String registerOptionVariants(String variantOption){
		// "n*amespace": ai=1 and the canonic name is "namespace". The loop registers "n", "na",
		// ..., "namespace", nine spellings. A '*' at index 0 is not a marker and stays part of the
		// name. A later spec sharing an abbreviation overwrites the earlier mapping.
		int ai = variantOption.indexOf('*');
		if ( ai > 0) {
			String option = variantOption.substring(0,ai) + variantOption.substring(ai+1);
			for( int i = ai+1; i <= variantOption.length(); i++) {
				optionVariants.put( variantOption.substring(0,ai) + variantOption.substring(ai+1,i), option );
			}
			return option;
		}
		else {
			optionVariants.put(variantOption, variantOption);
			return variantOption;
		}
	}
	
	private static String getOption(String optionSpec){
		// A ':' at index 0 is not treated as a separator.
		int ci = optionSpec.indexOf(':');
		return ci>0 ? optionSpec.substring(0,ci) : optionSpec ;
	}

	private static String getDefaultValue(String optionSpec){
		int ci = optionSpec.indexOf(':');
		if ( ci > 0 ) {
			// For "name:" the substring after ':' is "", which still marks the option as taking a
			// value.
			if ( ci < optionSpec.length() )
				return optionSpec.substring(ci+1);
			else 
				return "";
		}
		else
			return null;
	}

	private void reportUsageError() {
		int exitCode = 2;
		ResourceBundle res = ResourceBundle.getBundle("com.hp.jcore.util.resource.CLIOptionParser", getLocale());
		// The bad_usage pattern gets the command message as {0} and the usage message as {1}.
		System.err.println("\n" + MessageFormat.format(res.getString("bad_usage"), getCommandMessage(), getUsageMessage()));
		// Terminates the whole JVM with status 2.
		System.exit(exitCode);
	}
}
