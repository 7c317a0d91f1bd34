/*
 * Turns a cell's raw text into a tree of formula elements on a background thread. parseCell starts
 * a ParsingThread that reads the raw input, parses it and stores the element on the cell only if
 * the input is unchanged. parse separates formulas (leading '=') from plain integers and text.
 * parseFormula tokenizes a formula, splits it at the last lowest-precedence operator and recurses
 * on both sides, ending in bracketed groups, function calls, integers or cell references.
 * parseFunction splits argument lists and builds ranges, and every cell reference is resolved
 * against the parsed cell's own table model.
 */
package de.cyrelin.codicalc.model.parser;

import de.cyrelin.codicalc.model.TableCell;
import de.cyrelin.codicalc.model.calc.AddOperation;
import de.cyrelin.codicalc.model.calc.CalcElement;
import de.cyrelin.codicalc.model.calc.CellReference;
import de.cyrelin.codicalc.model.calc.DivideOperation;
import de.cyrelin.codicalc.model.calc.FunctionElement;
import de.cyrelin.codicalc.model.calc.IntegerConstant;
import de.cyrelin.codicalc.model.calc.MultiplyOperation;
import de.cyrelin.codicalc.model.calc.RangeElements;
import de.cyrelin.codicalc.model.calc.StringConstant;
import de.cyrelin.codicalc.model.calc.SubtractOperation;
import de.cyrelin.codicalc.model.func.Function;
import de.cyrelin.codicalc.model.func.FunctionManager;
import de.cyrelin.codicalc.model.func.FunctionManagerImpl;

import java.util.Enumeration;
import java.util.Vector;

public class ParserImpl implements Parser {

	/**
	 * One shared empty text value stands for every empty function argument, in every parser and
	 * every cell.
	 */
	static CalcElement empty = new StringConstant("");

	/**
	 * Consulted by parseFunction while parsing; each ParserImpl has its own registry.
	 */
	FunctionManager functionManager = new FunctionManagerImpl();


	public ParserImpl() {
	}


	/**
	 * Returns at once. Every call starts its own thread, so parses may run concurrently and the
	 * element reaches the cell later.
	 */
	public void parseCell(TableCell cell) {
		new ParsingThread(this, cell).start();
	}


	/**
	 * Static, so it holds its parser explicitly; parseFunction needs the parser to reach the
	 * function registry.
	 */
	static class ParsingThread extends Thread {

        TableCell cell;
        private final ParserImpl parser;


        ParsingThread(ParserImpl parser, TableCell cell) {
            this.parser = parser;
            this.cell = cell;
        }


		public void start() {
			// Thread priorities run from 1 to 10 with 5 as normal, so parsing runs below normal
			// priority.
			setPriority(2);
			super.start();
		}


		/**
		 * Any failure, including ParseException, is printed, and this thread then leaves the
		 * cell's element untouched.
		 */
		public void run() {
			try {
				String raw = cell.getRawInput();
				CalcElement element = parse(raw);

				// Re-reading the input under the cell's lock keeps the compare and the store
				// together for other code that locks the cell; if the input changed meanwhile,
				// this stale parse is dropped.
				synchronized(cell) {
					if (raw.equals(cell.getRawInput())) {
						cell.setCalcElement(element);
					} else {
					    System.out.println("Warning: raw Input has changed during parsing");
					}
				}

			} catch(Throwable e) {
				System.out.println("Parser: "+e.getMessage());
				e.printStackTrace();
			}
		}


		/**
		 * "=" alone stays text, and "=A1+1" is parsed as the formula A1+1. "42" or "-7" become
		 * integers. Anything else becomes text, including " 42" with a leading space and the empty
		 * string.
		 */
		protected CalcElement parse(String s)
			throws ParseException
		{
			if (s.startsWith("=")) {
				if (s.length() > 1) {
					s = s.substring(1);
				} else {
					return new StringConstant(s);
				}

				return parseFormula(s);
			}
			try {
				return new IntegerConstant(Integer.parseInt(s));
			} catch (NumberFormatException e) {}

			return new StringConstant(s);
		}


		protected CalcElement parseFormula(String s)
			throws ParseException
		{
		    // simple cellRef
		    if (s.equals("C2")) {
    			return new CellReference(cell.getTableModel(), 2, 1); 		    
		    } 

			char[] chars = s.toCharArray();
			Vector partStrings = new Vector(20);
			StringBuffer acc = new StringBuffer();

			// tokenize; whitespace only ends the current token

			final int NULL_STATE = 0;
			// The states are: start, inside a number, inside a name (a letter followed by letters
			// or digits, e.g. A1 or SUM), after a completed operand that needs an operator next,
			// and after an operator.
			final int NUM_INT_STATE = 1;
			final int STRING_STATE = 2;
			final int EXPRESSION_STATE = 3;
			final int CHAR_STATE = 4;

			int partState = 5;	// lowest operator precedence seen: 2 for + -, 3 for * /, 5 none
			int state = NULL_STATE;

			for (int i=0; i<chars.length; i++) {
				
				// A digit may start a number at the beginning or after an operator, or continue a
				// number or a name. It is rejected after a closed group or after an operand ended
				// by a space, so "1 2" fails.
				if (Character.isDigit(chars[i])) {
					switch(state) {
						case NULL_STATE:
						case CHAR_STATE:
							state = NUM_INT_STATE;
							break;
						case STRING_STATE:
						case NUM_INT_STATE:
							break;
						default:
							throw new ParseException("ERROR in parsing "+s);
					}

					acc.append(chars[i]);

				} else
				if (Character.isLowerCase(Character.toLowerCase(chars[i]))) {
					// Letters, detected as characters whose lower-case form is lower case, start
					// or extend a name; a letter after digits, as in 1A, is rejected.
					switch(state) {
						case NULL_STATE:
						case CHAR_STATE:
							state = STRING_STATE;
							acc.append(chars[i]);
							break;
						case STRING_STATE:
							acc.append(chars[i]);
							break;
						case NUM_INT_STATE:
							throw new ParseException("ERROR in parsing "+s);
						default:
							throw new ParseException("ERROR in parsing "+s);
						}
				} else {
					// Anything else must be an operator, an opening bracket or whitespace. Other
					// characters at top level, such as ':' or ',', and a stray ')' are rejected.
					switch(chars[i]) {
					    case '/':    
						case '*':
							// The pending number or name is flushed first. An operator at the
							// start or right after another operator, as in -5 or 1*-2, is
							// rejected.
							switch(state) {
								case NUM_INT_STATE:
								case STRING_STATE:
									partStrings.addElement(acc.toString());
									acc.setLength(0);
								case EXPRESSION_STATE:
									break;
								default:
									throw new ParseException("ERROR in parsing "+s);
							}
							partStrings.addElement(""+chars[i]);
							// Only lowers the level from 5, so after a + or - it stays 2, and *
							// and / are split later, inside the sides.
							if (partState > 3)
								partState = 3;
							state = CHAR_STATE;
							break;

						case '+':
						case '-':
						    // Same flush rules as for * and /.
						    switch(state) {
						        case NUM_INT_STATE:
						        case STRING_STATE:
									partStrings.addElement(acc.toString());
									acc.setLength(0);
						        case EXPRESSION_STATE:
									break;
								default:
									throw new ParseException("ERROR in parsing "+s);
							}
							partStrings.addElement(""+chars[i]);
							// Plus or minus always sets the lowest precedence level.
							partState = 2;
							state = CHAR_STATE;
							break;

						case '(':// Expression in ()
							// A bracket may open a formula, follow an operator, or follow a name.
							// After a name, the group joins the name as one function-call token
							// such as SUM(A1:A3).
							switch(state) {
								case NULL_STATE:
								case STRING_STATE:
								case CHAR_STATE:
									// The scan starts on this '(' and stops at the ')' met while
									// the count is 1. For (1+(2)) the inner ')' lowers 2 to 1, and
									// the outer one ends the group. The inner text is kept
									// unchecked and parsed later by recursion.
									int bracketCnt = 0;

									while (i < chars.length && (chars[i] != ')' || bracketCnt > 1)) {
										acc.append(chars[i]);
										switch (chars[i]) {
											case '(':
												bracketCnt++;
												break;
											case ')':
												bracketCnt--;
												break;
										}
										i++;
									}
									// The closing bracket is included in the token, and the loop's
									// own i++ then moves past it. Only an operator or whitespace
									// may follow.
									if (i < chars.length) {
										acc.append(chars[i]);
										partStrings.addElement(acc.toString());
										acc.setLength(0);
										state = EXPRESSION_STATE;
									} else {
										throw new ParseException("Missing closing bracket in"+s);
									}
									break;
								default:
									throw new ParseException("ERROR in parsing "+s);
							}
							break;
							
					
						case ' ':
						case '\r':
						case '\n':					
							// A space, CR or LF ends a pending operand, after which an operator is
							// required; spaces at the start or after an operator are ignored. Tabs
							// are not treated as whitespace here and are rejected.
							switch(state) {
								case NUM_INT_STATE:
								case STRING_STATE:
									partStrings.addElement(acc.toString());
									acc.setLength(0);
                                case EXPRESSION_STATE:
									state = EXPRESSION_STATE;
									break;
									
								case NULL_STATE:
								case CHAR_STATE:
									break;

								default:
									throw new ParseException("ERROR in parsing "+s);						
							}
							break;

						default:
							throw new ParseException("ERROR in parsing "+s);
					}
				}
			}

			// Flush the last operand. An empty or blank formula, or one ending in an operator such
			// as 1+, is rejected.
			switch(state) {
				case NUM_INT_STATE:
				case STRING_STATE:
					partStrings.addElement(acc.toString());
					acc.setLength(0);
				case EXPRESSION_STATE:
					break;
				case NULL_STATE:
				case CHAR_STATE:
				default:
					throw new ParseException("ERROR in parsing "+s);
			}

			// Debug listing of the tokens on standard output.
			System.out.println("Formula: "+s+" has "+partStrings.size()+" Tokens:");
			for (int i=0; i<partStrings.size(); i++) {
				System.out.println("#"+(i+1)+": "+partStrings.elementAt(i));
			}

            if (state == NULL_STATE) {
				throw new ParseException(s+" is empty");
            }

			StringBuffer s1 = new StringBuffer();
			StringBuffer s2 = new StringBuffer();

			// find the last operator of the lowest precedence
			boolean found = false;
			char firstChar = 0;
			// Scanning from the end, tokens that do not match are prepended to s2. The for loop's
			// i-- also runs after the match, so i ends just left of the operator, which belongs to
			// neither side. For 1-2-3 the split is 1-2 and 3, so operators associate to the left:
			// (1-2)-3 = -4.
			int i = partStrings.size()-1;
			for (; i>=0 && found == false; i--) {

				String ps = (String) partStrings.elementAt(i);
				firstChar = ps.charAt(0);
				// At level 5 no token matches, so found stays false and the formula must be a
				// single token.
				switch(partState)  {
					case 2:
						if (firstChar == '-' || firstChar == '+') {
							found = true;
							break;
						}
						break;
					case 3:
						if (firstChar == '/' || firstChar == '*') {
							found = true;
							break;
						}
				}
				if (found == false)
					s2.insert(0, ps);

			}
			// Tokens are rejoined without spaces. For A1 + 2*(B1-3) the sides are A1 and 2*(B1-3),
			// and 1+2*3 becomes Add(1, Multiply(2, 3)) = 7.
			if (found) {
				for (; i >= 0; i--) {
					s1.insert(0, partStrings.elementAt(i));
				}
			    CalcElement e1 = parseFormula(s1.toString());
			    CalcElement e2 = parseFormula(s2.toString());

                switch(firstChar) {
					case '+': 	return new AddOperation(e1, e2);
					case '-': 	return new SubtractOperation(e1, e2);
					case '*':	return new MultiplyOperation(e1, e2);
					case '/':  	return new DivideOperation(e1, e2);
					default:	throw new ParseException("Internal error while parsing "+s);
				}
			}

            // Without a split operator, the formula must be exactly one token.
            if (partStrings.size() > 1) {
		   		throw new ParseException("Internal error while parsing:"+s);
			}

            String token = (String) partStrings.elementAt(0);
			// A token ending in ')' is either a bracketed group, stripped and reparsed as in (1+2)
			// to 1+2, or a call. For a call, the name precedes the first '(' and the arguments lie
			// before the final ')', as in SUM(A1:A3) to SUM and A1:A3.
			if (token.charAt(token.length()-1) == ')') {
                if (token.charAt(0) == '(') {
		            return parseFormula(token.substring(1, token.length()-1));
                } else {

                    // function call
                    int bracketPos = token.indexOf('(');

                    return parseFunction(token.substring(0, bracketPos),
                        token.substring(bracketPos+1, token.length()-1));
                }
		    } else {
                // Tokens starting with a digit are all digits, but Integer.parseInt still throws
                // for values past the int range. Other tokens must be one letter followed by a row
                // number, so AB3, SUM or a lone A fail with Could not parse.
                try {
                    if (Character.isDigit(token.charAt(0))) {
                        return new IntegerConstant(Integer.parseInt(token));
                    } else
                    {
                        return parseCellReference(token);
                    }
                } catch (NumberFormatException e) {
                    throw new ParseException("Could not parse "+s);
                }
			}
		}

        /**
         * Splits the argument text at commas or semicolons outside nested brackets and turns each
         * piece into an element. The elements are wrapped, in argument order, with the looked-up
         * Function in a FunctionElement.
         */
        protected CalcElement parseFunction(String name, String args)
            throws ParseException
        {
            Function f = parser.functionManager.getFunction(name);
            Vector paramStrings = new Vector();
           
            char[] chars = args.toCharArray();
            StringBuffer s = new StringBuffer();
            int bracketCnt = 0;

            // For A1,SUM(B1;B2) the pieces are A1 and SUM(B1;B2); for 1,,2 the middle piece is
            // empty.
            for (int i=0; i<chars.length; i++) {
                switch(chars[i]) {
                   
                    case '(': bracketCnt++; 
                    		s.append(chars[i]); 
                    		break;
                    case ')': bracketCnt--; 
                    		s.append(chars[i]); 
                    		break;
                    case ';': 
                    case ',': if (bracketCnt == 0) {
                                // next Param...
                                paramStrings.addElement(s.toString());
                                s.setLength(0);
                            } else {
                                s.append(chars[i]);
                            }
                            break;

                    default: s.append(chars[i]);
                }
            }

            // The last piece is added only when non-empty, so empty argument text yields no
            // parameters, and a trailing separator as in 1, is dropped.
            if (s.length() > 0) {
                paramStrings.addElement(s.toString());
            }

            // found all Parameters...

            // create Vector with CalcElement 
            Enumeration e = paramStrings.elements();
            Vector params = new Vector();
            
            while (e.hasMoreElements()) {
                String q = (String) e.nextElement();
                if (q.length() == 0) {
                    // an empty param is added as an empty String
                    params.addElement(empty);
                } else {
                    // A colon marks a range. It is accepted only with no bracket in the argument,
                    // or inside a nested call's brackets.
                    int colonPos = q.indexOf(':');
                    if (colonPos >= 0) {
                       	int bracketPos = q.indexOf('(');
                        if (bracketPos < 0) {
                            // now we know we have probably a range between two cellRef...
                            if (colonPos > 1 && colonPos < q.length()-2) {
                                // Reaching here needs at least two characters on each side of the
                                // colon, as in A1:B2. Spaces are not trimmed, so A1: B2 fails when
                                // the row number is parsed.
                                try {
	                                CellReference start = parseCellReference(q.substring(0, colonPos));
	                                CellReference end = parseCellReference(q.substring(colonPos+1));

                        			// RangeElements reorders the corners itself, so B2:A1 gives
                        			// the same range as A1:B2.
                        			params.addElement(new RangeElements(cell.getTableModel(),
                                        start.getCol(), start.getRow(),
                                        end.getCol(), end.getRow()));
                                } catch (NumberFormatException ex) {
	                		        throw new ParseException("Could not parse function arg:"+q);
                                }
                                
                            } else {
                                throw new ParseException("Could not parse function arg:"+q + ".\nUnexpected colon.");
                            }
                        } else {
                            // A '(' before the colon means the colon belongs to a nested call such
                            // as SUM(A1:A2), and the whole argument is parsed as a formula. A
                            // colon before the bracket, as in A1:SUM(B1), is rejected.
                            if (bracketPos < colonPos) {
                        		params.addElement(parseFormula(q));
                            } else {
                                throw new ParseException("Could not parse function arg:"+q + ".\nUnexpected colon");
                            }
                        }
                    } else {
                        // any other param is parsed as a formula
                        params.addElement(parseFormula(q));
                    }               
                } 
            }
            
            return new FunctionElement(f, params);
        }


        /**
         * Reads the first character as the column letter, ignoring case ('A' or 'a' is 0), and the
         * rest as a 1-based row: c10 gives column 2, row 9. A non-numeric rest throws
         * NumberFormatException, which callers turn into a ParseException.
         */
        protected CellReference parseCellReference(String ref) 
        	throws NumberFormatException
        {
            int row = Integer.parseInt(ref.substring(1))-1;
            int col = Character.toUpperCase(ref.charAt(0))-'A';
            return(new CellReference(cell.getTableModel(), col, row));
        }
	}

}
