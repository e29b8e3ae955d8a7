package net.obdefen.myojiWorld;

public class BattleActivity extends TemplateActivity {
}
