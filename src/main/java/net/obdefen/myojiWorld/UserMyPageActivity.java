package net.obdefen.myojiWorld;

public class UserMyPageActivity extends TemplateActivity {
}
