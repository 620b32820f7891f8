/*
 * Lists each emoticon with its drawable and the text literal that stands for it. EmoticonManager
 * keys its lookup map by Literal and builds a case-insensitive regex that tries the literals in
 * declaration order. EmoticonDrawer shows values() in that same order, so a grid position is an
 * ordinal.
 */
package com.jaldelor.hookt.emotics;

import com.jaldelor.hookt.R;

/**
 * The supported emoticons, each with its drawable resource and text literal.
 * See {@link EmoticonManager} for converting text and obtaining drawables.
 */
public enum Emoticon
{
    // @formatter:off
    SMILE           ( R.drawable.emoticon_smile             , ":)" ),
    /**
     * Literals must be lowercase and unique: encode lowercases matched text before the map lookup,
     * and a duplicate literal would replace the earlier entry in the map.
     */
    GRIN            ( R.drawable.emoticon_grin              , ":d" ),
    TONGUE          ( R.drawable.emoticon_tongue            , ":p" ),
    /**
     * CRY must stay above SAD because the regex alternation is tried in declaration order. With
     * CRY first, ":((" matches CRY whole. With SAD first, it would match ":(" and leave "(" behind
     * as text.
     */
    CRY             ( R.drawable.emoticon_cry               , ":((" ),
    SHOCKED         ( R.drawable.emoticon_shocked           , ":o" ),
    SAD             ( R.drawable.emoticon_sad               , ":(" ),
    BLANK           ( R.drawable.emoticon_blank             , ":|" ),
    SMILEY          ( R.drawable.emoticon_smiley           , ":]" ),
    WINK            ( R.drawable.emoticon_wink             , "!)" ),
    MUSIC           ( R.drawable.emoticon_music_note       , "(dd)" ),
    ANGRY           ( R.drawable.emoticon_angry            , ":@" ),
    BLUSH           ( R.drawable.emoticon_blush            , ":$" ),
    SICK            ( R.drawable.emoticon_sick             , "+o(" ),
    SEXY            ( R.drawable.emoticon_sexy             , "(sx)" ),
    /**
     * POOP sits above BEER for the same reason, so "(b~)" is not cut short at "(b".
     */
    POOP            ( R.drawable.emoticon_poop             , "(b~)" ),
    HEART_BROKEN    ( R.drawable.emoticon_brokenheart      , "(u)" ),
    PIG             ( R.drawable.emoticon_pig              , "(p)" ),
    DOG             ( R.drawable.emoticon_dog              , "(wuf)" ),
    METAL           ( R.drawable.emoticon_rockon           , "(m)" ),
    HEART           ( R.drawable.emoticon_hearts           , "(l)" ),
    FLOWER          ( R.drawable.emoticon_flower           , "(f)" ),
    ANGEL           ( R.drawable.emoticon_angel            , "(a)" ),
    BEER            ( R.drawable.emoticon_beer             , "(b)" ),
    COOL            ( R.drawable.emoticon_cool             , "(h)" ),
	DEVIL			( R.drawable.emoticon_devil            , "(6)" ),
    ;
    // @formatter:on

    public final int Resource;
    public final String Literal;

    private Emoticon(int resource, String literal)
    {
        Resource = resource;
        Literal = literal;
    }

    /**
     * Returns an HTML img tag with a src attribute of the emoticon's literal
     * 
     * @return the HTML img tag
     */
    public String toHtml()
    {
        // The literal is inserted unescaped. For example, SMILE gives <img src=":)"/>.
        return "<img src=\"" + Literal + "\"/>";
    }
}
