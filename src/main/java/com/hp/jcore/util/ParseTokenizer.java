package com.hp.jcore.util;

import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;

class ParseTokenizer extends StreamTokenizer
{
    public ParseTokenizer(Reader rdr)
    {
        super(rdr);
        // Replaces the StreamTokenizer default syntax that the superclass constructor installs.
        defaultSyntax();
        // Lines are counted here from 1, independently of StreamTokenizer's own counter.
        line = 1;
    }



    public void defaultSyntax()
    {
        super.resetSyntax();
        super.wordChars('A', 'Z');
        super.wordChars('a', 'z');
        super.wordChars('_', '_');
        super.whitespaceChars(0, ' ');
        super.slashSlashComments(true);
        super.slashStarComments(true);
        super.parseNumbers();
        // The superclass always reports ends of line so lines can be counted. The local eolSig
        // only decides whether callers see them.
        super.eolIsSignificant(true);
        eolSig = false;
    }


    /*
	 * StreamTokenizer method implementations
	 */
    public void resetSyntax()
    {
        super.resetSyntax();
        super.eolIsSignificant(true);
    }



    /**
     * Does not reach the superclass, which keeps returning ends of line. nextToken hides them when
     * this flag is false.
     */
    public void eolIsSignificant(boolean flag)
    {
        eolSig = flag;
    }


    public int nextToken() throws IOException
    {
        int token;

        do
        {
            int before = super.lineno(), counted = line;
            token = super.nextToken();

            // CR followed by LF counts as a single newline
            if (this.ttype == '\r')
            {
                // super.pushBack is used so this class's line decrement does not apply to a token
                // never returned.
                super.nextToken();
                if (this.ttype != TT_EOL)
                {
                    super.pushBack();
                }
            }

            if (this.ttype == TT_EOL)
            {
                line++;
            }
            // Ends of line inside block comments are never returned as tokens; count them too. The
            // superclass skips a comment by calling nextToken again, and what that call counted is
            // not counted twice.
            line += Math.max(0, super.lineno() - before - (line - counted));
        } while (ttype == TT_EOL && !eolSig);

        return ttype;
    }


    public void pushBack()
    {
        if (this.ttype == TT_EOL)
        {
            // Undoes the count, so reading the pushed-back end of line again does not count it
            // twice.
            line--;
        }

        super.pushBack();
    }


    public int lineno()
    {
        return line;
    }


    public String toString()
    {
        String tok;

        switch (ttype)
        {
            case TT_EOF:
                tok = "EOF";

                break;

            case TT_EOL:
                tok = "<newline>";

                break;

            case TT_NUMBER:
                tok = String.valueOf(nval);

                break;

            case TT_WORD:
                tok = sval;

                break;

            default:
                tok = String.valueOf((char)ttype);

                break;
        }

        return tok + ", line " + line;
    }


    /* This simplified tokenizer is case sensitive, and uses C-style comments */
    private boolean eolSig = false;
    private int line;
}
